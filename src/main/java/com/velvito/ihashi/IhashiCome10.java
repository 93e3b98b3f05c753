/*
 * Provides a reversible XOR transform, an MD5 tag and derived numbers, built on the bundled
 * Mersenne Twister MT. The wakiya overloads share no state: those that need random values build
 * their own MT, so equal inputs always give equal outputs. Pen packs a value into a long by adding
 * it to a fixed number times an MT-drawn factor, and recovers it with a remainder.
 */
package com.velvito.ihashi;

import com.android.vending.billing.util.Base64;
import com.android.vending.billing.util.Base64DecoderException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Mersenne Twister によるXOR変換とMD5による署名を提供する。
 */
public class IhashiCome10
{

 	public IhashiCome10 () {
 	}

 	/**
 	 * Decodes Base64, XORs each byte with the MT stream seeded by secretkey, and encodes the
 	 * result again. Applying it twice with the same key restores the input, and a string that is
 	 * not Base64 is returned unchanged.
 	 */
 	public String wakiya(String strraw, int secretkey){

 		byte buf[] = null; 

		try {
			buf = Base64.decode(strraw);
		} catch (Base64DecoderException e1) {

			System.gc();
			return strraw;
		}

		//create binary buf
		byte[] written = new byte[buf.length];

    	int mt_ik=0;
    	//create encrypted binary buf by binary buf

    	MT mt = new MT((int)secretkey);

		//skip the first 320 values
		for(int mtrand = 0;mtrand<320;mtrand++){
				mt.nextInt();
		}

		while(buf.length>mt_ik){

		// The byte cast keeps only the low 8 bits of each output.
		written[mt_ik] = (byte)(mt.nextInt());

		written[mt_ik] ^= buf[mt_ik];

		mt_ik++;

		}

		System.gc();

		return Base64.encode( written );

 	}

 	public String wakiya( String strRaw ){

 			byte[] buf = null;
 			
 			try {

				buf = Base64.decode(strRaw);

			} catch (Base64DecoderException e) {
				return strRaw;
			}

 			// The bytes become a String in the platform default charset; no key is applied.
 			return new String(buf);
 	}

 	public String wakiya( int seed ){

 		String retStr = "";

    	MT mt = new MT(seed);

		//skip the first 320 values
		for(int mtrand = 0;mtrand<320;mtrand++){
				mt.nextInt();
		}

		// Five values, each made non-negative, are joined as decimal text, so the length of the
		// result depends on the values drawn.
		for(int digits=0;digits<5;digits++){

			int intRet = mt.nextInt();

			if(intRet<0){
				intRet = -intRet;
			}

			retStr += String.valueOf(intRet);
		}

		System.gc();

		//return digits of positive numbers
		return retStr;
	}

 	/**
 	 * Hashes eid + reversed payload + eid with MD5; for payload "abc" and eid "k" it hashes
 	 * "kcbak" and returns "abc&tt=" followed by 32 lowercase hex digits. If MD5 is unavailable,
 	 * the payload is returned without a tag.
 	 */
 	public String wakiya(String payload, String eid) {
 		String ssKeyHold = "";
 		String result = "";

 		//reverse payload and wrap it with eid
 		int StrKey_lens = payload.length();
 		for(int i=0;i<StrKey_lens;i++){
 			ssKeyHold += payload.substring(StrKey_lens-i-1, StrKey_lens-i);
 		}

 		ssKeyHold = eid + ssKeyHold + eid;

 		MessageDigest md5;

 		try
        {

            md5 = MessageDigest.getInstance("MD5");
            byte dat[] = ssKeyHold.getBytes();
            md5.update(dat);

            //md5でハッシュ値計算
            dat = md5.digest(); //16バイトの生データ


            byte ss_c[] = new byte[16];

            for(int i = 0; i < 16; i++)
            {
            	ss_c[i] = dat[i];
            }


            result = "";

            for(int i = 0; i < 16; i++)
            {
            	int d = ss_c[i];
            	// Java bytes are signed, so 256 is added to turn -1 into 255, and values below 16
            	// get a leading 0 so each byte gives two hex digits.
            	if(d < 0){
            		d += 256;
            	}

				if (d < 16){
					result += "0";
				}

				result += Integer.toString(d, 16);
            }

          } catch (NoSuchAlgorithmException e) { return payload; }

		result = payload + "&tt=" + result;

		System.gc();

		return result;

 	}

 	//returns the last number kept by trial division up to nSize * nMAX
 	public int wakiya( int nSize, int nMAX ){

		int counter = 0;
		int uniptr = 0;

		int wariBuffer = nMAX * nSize;
		int wari[] = null;
		wari = new int[wariBuffer];

		// Both MT seeds are fixed: 0 and the negated first output. The arguments only size the
		// buffer and bound n.
		MT mt = new MT(uniptr);
		int warish = -mt.nextInt();

		mt = new MT(warish);

		int num = mt.nextInt();

		int mtrand;
    mtrand = num%100+2;
		for(int i=0;i<mtrand;i++){
				num = mt.nextInt();
		}

		//pickup!
		wari[uniptr] = num%100; uniptr++;
		wari[uniptr] = -mt.nextInt()%10; uniptr++;

		//exchange
		wari[0] ^= wari[1];
		wari[1] ^= wari[0];
		wari[0] ^= wari[1];

		//start by sself latest wari index and increment by wari[0]

		int n = wari[0]+wari[1];

		while(n <= wariBuffer){
			boolean wflag = false;
			int i;
			// n is divided by the kept entries from index 1 upward while their square is at most
			// n. If none divides it, n is appended, and the last entry kept is returned.
			for(i=1; wari[i]*wari[i] <= n; i++ ){
				counter+=wari[0];
				if( (n % wari[i]) == 0 ){
					wflag = true;
					break;
				}
			}

			if(!wflag){
				wari[uniptr] = n;uniptr++;counter++;
			}

			//create next target uniIndex
			n += wari[0];
		}

		int ret = wari[uniptr-1];

		wari = null;

		System.gc();


	 	return ret;

 	}

 	public static class Pen
 	{
 		public MT mt;
 		private long note = 0;

 		public Pen(long inputPen)
 		{
 			note = inputPen;
 			// The fixed seed gives every Pen the same sequence of factors.
 			mt = new MT (123);
 		}

 		public long getBase(){

 			// Rounds note down to a multiple of 100000; 1234567 gives 1200000. A note below 100000
 			// gives 0, and the modulo in putValue then throws.
 			return ( note - (note % 100000) );
 		}

 		public long putValue( long input )
 		{
 			// getValue gets input back while it is below note; with note 1234567, putValue(42) %
 			// note is 42.
 			return ( note * (mt.nextPositiveInt() % getBase()) + input );
 		}

 		public long putError( long input )
 		{
 			// Adding base marks the value as an error: with note 1234567, putError(5) decodes to
 			// 1200005, which is above base, and getError returns 5.
 			return ( note * (mt.nextPositiveInt() % getBase()) + getBase() + input );
 		}

 		public long getValue( long input )
 		{
 			return( input % note );
 		}

 		public boolean isError( long input ){

 			return (getValue( input ) > getBase() ? true: false);

 		}

 		public long getError( long input ){

 			return ( getValue( input ) - getBase() );
 		}

 		public long putDefault(){

 			return ( putValue(getBase()) );
 		}

 		public long getBaseTrim( long input ){

 			return ( input > getBase() ? getBase():input );
 		}
 	}

 	/**
	 * Mersenne Twister 実装。
	 */
	static public class MT {
	    // Period parameters
	    private static final int N = 624;
	    /**
	     * N, M and the masks and multipliers below are the standard MT19937 constants, including
	     * the seeds 19650218 and 5489.
	     */
	    private static final int M = 397;

	    // array to store state
	    private final int[] state;
	    private int mtIndex;

	    /**
	     * constructor using int as seed
	     */
	    public MT(int seed) {
	        state = new int[N];
	        // N + 1 marks a state that has no seed yet; init sets mtIndex to N, so the first
	        // genInt runs a full twist.
	        mtIndex = N + 1;
	        init(seed);
	    }

	    /**
	     * constructor using int[] as seed
	     */
	    public MT(int[] seeds) {
	        state = new int[N];
	        mtIndex = N + 1;
	        init(seeds);
	    }

	    /**
	     * get int random value within signed int范囲
	     */
	    public int nextInt() {
	        int i = genInt();
	        return temper(i);
	    }

	    /**
	     *  get int random value within unsigned int范囲
	     */
	    public int nextPositiveInt() {
	    	int ret = nextInt();

	    	if(ret < 0){
	    		ret = -ret;
	    	}

	        return ret;
	    }


	    /**
	     * init with int
	     */
	    public void init(int seed) {
	        long[] lState = createLongMt(seed);
	        setMt(lState);
	    }

	    /**
	     * init with int array
	     */
	    public void init(int[] seeds) {
	        long[] lState = createLongMt(19650218); // magic number
	        int i = 1, j = 0;
	        int max = (N > seeds.length) ? N : seeds.length;
	        int count;
	        for (count = max; count > 0; count--) {
	            if (N <= i) {
	                lState[0] = lState[N - 1];
	                i = 1;
	            }
	            if (seeds.length <= j) {
	                j = 0;
	            }
	            lState[i] ^= (lState[(i - 1)] ^ lState[(i - 1)] >>> 30) * 1664525L;
	            lState[i] += (seeds[j] + j);
	            lState[i] &= 0xffffffffL;

	            i++;
	            j++;
	        }
	        for (count = N - 1, i = max % (N-1) + 1; count > 0; count--) {
	            if (N <= i) {
	                lState[0] = lState[N - 1];
	                i = 1;
	            }
	            lState[i] ^= (lState[(i - 1)] ^ lState[(i - 1)] >>> 30) * 1566083941L;
	            lState[i] -= i;
	            lState[i] &= 0xffffffffL;

	            i++;
	        }
	        // Setting the first word to 2^31 keeps the state from being all zero after the seed
	        // words are mixed in.
	        lState[0] = 2147483648L;

	        setMt(lState);
	    }


	    /**
	     * get next random value
	     */
	    private synchronized int genInt() {
	        // twist regenerates all N words when mtIndex reaches N, so every 624th call does a
	        // full pass.
	        twist();
	        int val = state[mtIndex++];
	        return val;
	    }

	    /**
	     * rearrange values
	     */
	    private void twist() {
	        if (mtIndex < N) {
	            return;
	        }

	        final int[] BIT_MATRIX = new int[2]; // 0 or matrix A
	        BIT_MATRIX[1] = 0x9908b0df;

	        // not yet initialized: init with the default seed
	        if (mtIndex > N) {
	            init(5489);
	        }

	        // calculate 0..N - 1
	        final int limit = N;
	        int kk;
	        for (kk = 0; kk < limit; kk++) {
	            // The top bit of one word is joined to the low 31 bits of the next, and the low
	            // bit of that result decides whether the matrix constant is XORed in.
	            final int bits = (state[kk] & 0x80000000) | (state[(kk + 1) % N] & 0x7fffffff); // |: concatenation of bits
	            state[kk] = state[(kk + M) % N] ^ (bits >>> 1) ^ BIT_MATRIX[bits & 1];
	        }

	        mtIndex = 0;
	    }

	    private static int temper(int y) {
	        y ^= y >>> 11;
	        y ^= (y << 7) & toInt(0x9d2c5680L);
	        y ^= (y << 15) & toInt(0xefc60000L);
	        y ^= y >>> 18;
	        return y;
	    }

	    private static int toInt(long tgt) {
	        // Gives the int with the same 32 bits as an unsigned value held in a long, so
	        // 0x9d2c5680L becomes a negative int.
	        return (int) (tgt > Integer.MAX_VALUE ? tgt - 4294967296L : tgt);
	    }

	    private static long[] createLongMt(int seed) {
	        // uses 64 bits
	        long[] long_mt = new long[N];
	        // The values are kept in longs masked to 32 bits, so the multiply works as unsigned
	        // 32-bit arithmetic.
	        long_mt[0] = seed & 0xFFFFFFFFL;
	        for(int i = 1; i < N; i++){
	            long_mt[i] = long_mt[i - 1];
	            long_mt[i] >>>= 30;
	            long_mt[i] ^= long_mt[i - 1];
	            long_mt[i] *= 1812433253L;
	            long_mt[i] += i;
	            long_mt[i] &= 0xffffffffL;
	        }
	        return long_mt;

	    }

	    private synchronized void setMt(long[] long_mt){
	        for(int i = 0; i < N; i++){
	          state[i] = toInt(long_mt[i]);
	        }
	        // かならず初めから乱数を発生させるのでこの値に設定
	        mtIndex = N;
	    }
	}

}
