package com.velvito.physanim;

/**
 * Holds at most particlesMax particles. The location cursor walks the sorted copy when sorting is
 * on, otherwise the insertion array.
 */
public class Layer {
	public  Particle[][]  grid;
	private Particle[]    particles;
	private Particle[]    particlesSorted;
	private float[]       valueForOrdering;
	private Particle      tempParticleForSwapping;
	private float         tempFloatForSwapping;
	private int           location;
	private int           count;
	private boolean       skipSorting;
	private boolean       skipTouching;
	private boolean       skipSPH;
	private float         maxAcc;
	private boolean       SPHsqrMode;

	/**Add a layer.
	 * @param particlesMax  The maximum number of particles in layer.
	 */
	public Layer(int particlesMax){
		particles = new Particle[particlesMax];
		particlesSorted = new Particle[particlesMax];
		valueForOrdering= new float[particlesMax];
		setEnableSorting(false);
		setEnableTouching(false);
		setEnableSPH(false);
		setMaxAcc(2e+3f);
		setSqrSPH(false);
		count = 0;
		
	}
	public boolean addParticle(Particle p) {
		// A full layer refuses the particle rather than growing. The same particle can be added
		// twice.
		if( particles.length <= count) return false;
		particles[count++] = p;
		return true;
	}
	private int indexOfDeletingParticle;
	public boolean removeParticle(Particle p) {
		indexOfDeletingParticle = -1;
		// Only the first matching entry is removed.
		for(int i = 0; i< count ; i++) {
		  if(particles[i]==p) { indexOfDeletingParticle = i; break;}
		}
		if( indexOfDeletingParticle == -1) return false; //not found.
		// The last particle fills the gap, so removal reorders the remaining particles.
		if(indexOfDeletingParticle != count-1 ) particles[indexOfDeletingParticle] = particles[count-1];//replace back
		particles[--count] = null;                        //erase and count back
		return true;                                      //remove successfully
	}
	public void sort() {
		if(skipSorting) return; //don't sort
		for(int i = 0; i< count ; i++) 
			valueForOrdering[i]=-particles[i].position.vCurrent[2];
		particlesSortedPre();
		quickSort(0,count-1);  //Default order is the depth of Z.
	}
	public void sort(float sx,float sy,float sz) {
		if(skipSorting) return; //don't sort
		// The key is the negated dot product with (sx,sy,sz). (0,0,1) gives the same order as
		// sort().
		for(int i = 0; i< count ; i++)
		    valueForOrdering[i]=-sx*particles[i].position.vCurrent[0]
					-particles[i].position.vCurrent[1]*sy
                    -particles[i].position.vCurrent[2]*sz; //The product of a vector
		particlesSortedPre();
		quickSort(0,count-1);        
	}
	/**
	 * Sorting works on a copy, so the insertion order stays intact. The copy goes stale after add
	 * or remove until the next sort.
	 */
	private void particlesSortedPre(){
		for(int i = 0; i< count ; i++) particlesSorted[i]=particles[i];
	}
	private void quickSort(int l , int r){
			float p;
			int i = l , j = r;
			// An empty layer calls quickSort(0,-1), which returns here.
			if( l > r ) return; // end for it is illegal range.
			// The middle element is the pivot. Keys and particles are swapped together so they
			// stay paired.
			p = valueForOrdering[(l + r ) / 2];
			while(i <= j){
				while(valueForOrdering[i] < p ) i++;
				while(valueForOrdering[j] > p ) j--;
				if(i <= j){ //Swapping
					tempFloatForSwapping         = valueForOrdering[i];
					valueForOrdering[i]          = valueForOrdering[j];
					valueForOrdering[j]          = tempFloatForSwapping;
                    tempParticleForSwapping      = particlesSorted[i];
					particlesSorted[i]           = particlesSorted[j];
					particlesSorted[j]           = tempParticleForSwapping;
					i++; j--;
				}
			}
			quickSort(l, j);
			quickSort(i, r);
	}
	public Particle moveFrontSide() {  //go to front side in this layer
		if(count == 0) return null;
		location = 0;
		// With sorting on, this reads the sorted copy, which is only current if sort() ran after
		// the last add or remove.
		return skipSorting ? particles[location] : particlesSorted[location];
	}
	public Particle moveBackSide() {  //go to back side in this layer
		if(count == 0) return null;
		location = count-1;
		return skipSorting ? particles[location] : particlesSorted[location];
	}
	
	public Particle getParticle() { //return the particle in this location
		if(0<=location && count>location){
			return skipSorting ? particles[location] : particlesSorted[location];

		}
		return null;
	}
	/**
	 * Backward means toward higher indices. Past the end, location stays out of range and
	 * getParticle returns null.
	 */
	public Particle moveBackward() { // go to the backward particle on array of this layer
		location++;
		if( count <= location ) return null;
		return skipSorting ? particles[location] : particlesSorted[location];
	}
	/**
	 * Forward means toward index 0.
	 */
	public Particle moveForward() { // go to the forward particle on array of this layer
		--location;
		if( location <0 ) return null;
		return skipSorting ? particles[location] : particlesSorted[location];	
	}
	/**
	 * With an empty layer this is true only when location is -1.
	 */
	public boolean isBackSide() {//check if the location now is back side of this layer
		if(location!= count-1) return false;
		return true;
	}
	public boolean isFrontSide() {//check if the location now is front side of this layer
		if(location!= 0) return false;
		return true;
	}
	public void setEnableSorting(boolean on) {
		skipSorting = !on;
	}
	public boolean isEnableSorting() {
		return !skipSorting;
	}
	public void setEnableTouching(boolean on) {
		skipTouching = !on;
	}
	public boolean isEnableTouching() {
		return !skipTouching;
	}
	public void setEnableSPH(boolean on) {
		skipSPH = !on;
	}
	public boolean isEnableSPH() {
		return !skipSPH;
	}
	public void setMaxAcc(float v) {
		maxAcc =  v;
	}
	public float getMaxAcc() {
		return  maxAcc;
	}
	public void setSqrSPH(boolean on) {
		SPHsqrMode = on;
	}
	public boolean isSqrSPH() {
		return  SPHsqrMode;
	}
}
