package com.velvito.ihashi;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class anim {
        public static final int ihashi_activity_close_enter=0x7f040000;
        public static final int ihashi_activity_close_exit=0x7f040001;
        public static final int ihashi_activity_open_enter=0x7f040002;
        public static final int ihashi_activity_open_exit=0x7f040003;
    }
    public static final class array {
        public static final int ihashiThankYou=0x7f070006;
        public static final int ihashiWelcome=0x7f070005;
        public static final int itemsContent=0x7f070004;
        public static final int itemsID=0x7f070001;
        public static final int itemsImage=0x7f070002;
        public static final int itemsInt=0x7f070000;
        public static final int itemsSuccess=0x7f070003;
    }
    public static final class drawable {
        public static final int ihashi_android_test_canceled=0x7f0200b8;
        public static final int ihashi_android_test_item_unavailable=0x7f0200b9;
        public static final int ihashi_android_test_purchased=0x7f0200ba;
        public static final int ihashi_android_test_refunded=0x7f0200bb;
        public static final int ihashi_background=0x7f0200bc;
        public static final int ihashi_f=0x7f0200bd;
        public static final int ihashi_icon=0x7f0200be;
        public static final int ihashi_kiyosuke1=0x7f0200bf;
        public static final int ihashi_kiyosuke2=0x7f0200c0;
        public static final int ihashi_kiyosuke3=0x7f0200c1;
        public static final int ihashi_kiyosukedai=0x7f0200c2;
        public static final int ihashi_kiyosukefukidashi=0x7f0200c3;
        public static final int ihashi_requireagree=0x7f0200c4;
        public static final int ihashi_shiritori_aiueo0=0x7f0200c5;
        public static final int ihashi_shiritori_cat=0x7f0200c6;
        public static final int ihashi_shiritori_chazuke=0x7f0200c7;
        public static final int ihashi_shiritori_daikon=0x7f0200c8;
        public static final int ihashi_shiritori_kifu=0x7f0200c9;
        public static final int ihashi_shiritori_oharu=0x7f0200ca;
        public static final int ihashi_shiritori_onigiri=0x7f0200cb;
        public static final int ihashi_shiritori_orz10=0x7f0200cc;
        public static final int ihashi_shiritori_orz50=0x7f0200cd;
        public static final int ihashi_shiritori_sakana=0x7f0200ce;
        public static final int ihashi_shiritori_sake=0x7f0200cf;
        public static final int ihashi_shiritori_sensu=0x7f0200d0;
        public static final int ihashi_shiritori_suzuri=0x7f0200d1;
        public static final int ihashi_shiritori_tea=0x7f0200d2;
        public static final int ihashi_shiritori_udon=0x7f0200d3;
        public static final int ihashi_showdetail=0x7f0200d4;
        public static final int ihashi_spacer0=0x7f0200d5;
        public static final int ihashi_t=0x7f0200d6;
    }
    public static final class string {
        public static final int com_velvito_=0x7f080007;
        public static final int com_velvito_Shiritori=0x7f080002;
        public static final int com_velvito_future=0x7f080006;
        public static final int com_velvito_hotaru=0x7f080004;
        public static final int com_velvito_hotarufree=0x7f080003;
        public static final int com_velvito_suiming=0x7f080005;
        public static final int com_velvito_testpurchase=0x7f080001;
        public static final int ihashiAbout=0x7f08002d;
        public static final int ihashiAgree=0x7f080011;
        public static final int ihashiCancel=0x7f08000a;
        public static final int ihashiContract=0x7f08000d;
        public static final int ihashiContractTitle=0x7f08000b;
        public static final int ihashiContractVersion=0x7f08000c;
        public static final int ihashiDetail=0x7f08000f;
        public static final int ihashiErrorNotDefined=0x7f08001d;
        public static final int ihashiErrorOnlyOnce=0x7f080018;
        public static final int ihashiErrorPeriod=0x7f08001b;
        public static final int ihashiErrorStock=0x7f08001a;
        public static final int ihashiErrorValidation=0x7f080019;
        public static final int ihashiErrorWeekmax=0x7f08001c;
        public static final int ihashiGoogleErrorAlreadhBouht=0x7f080022;
        public static final int ihashiGoogleErrorCancelled=0x7f080024;
        public static final int ihashiGoogleErrorFailure=0x7f080023;
        public static final int ihashiGoogleErrorTimeoutAndOthers=0x7f080025;
        public static final int ihashiGoogleSuccessOnlyOnce=0x7f080026;
        public static final int ihashiHello=0x7f080008;
        public static final int ihashiOK=0x7f080009;
        public static final int ihashiPleaseBuyItOnlyOnce=0x7f080021;
        public static final int ihashiPleaseBuyItThanks=0x7f080020;
        public static final int ihashiPleaseBuyItUsual=0x7f08001f;
        public static final int ihashiReject=0x7f080012;
        public static final int ihashiRequireAgeement=0x7f080010;
        public static final int ihashiTheFirst=0x7f08000e;
        public static final int ihashiTisPostBuy0=0x7f080027;
        public static final int ihashiTisPostBuy1=0x7f080028;
        public static final int ihashiTisPostBuy2=0x7f080029;
        public static final int ihashiTisPostBuy3=0x7f08002a;
        public static final int ihashiTisPostBuy4=0x7f08002b;
        public static final int ihashiTisPostBuySuccessDefault=0x7f08002c;
        public static final int ihashiTisPreBuy0=0x7f080013;
        public static final int ihashiTisPreBuy1=0x7f080014;
        public static final int ihashiTisPreBuy2=0x7f080015;
        public static final int ihashiTisPreBuy3=0x7f080016;
        public static final int ihashiTisPreBuy4=0x7f080017;
        public static final int ihashiUrl=0x7f08002e;
        public static final int ihashiWeekMaxMessage=0x7f08001e;
        public static final int ihashi_activity_animation_duration=0x7f080000;
    }
    public static final class style {
        public static final int Animation=0x7f090000;
        public static final int Animation_Activity=0x7f090001;
        public static final int ihashi_MyTheme=0x7f090002;
    }
}
