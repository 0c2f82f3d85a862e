package com.lanrolix.keep;

public final class R {
    // 통상 이런 자산 접근을 하는 클래스를 R이라고 이름을 짓고 다른 클래스와 헷갈리지 않게 하기 위해 외부에서 접근하지 못하도록 private 접근 제어자
    private R(){}


    // 클래스 이름을 소문자로 짓는 것은 안드로이드 관례. 주로 값에 대해서 그렇게 존재한다.
    // 주로 drawable 자산은 이렇게 해서 접근한다.
    // 내부에 static으로 R.drawable.unity_static_splash가 존재한다. 정적이므로 클래스 선언 없이 바로 사용가능
    public static final class drawable{
        private drawable(){}
        public static int unity_static_splash = 0x7f080224;
    }

    // 해당 클래스는 자신이 String만 갖고 있으므로 이에 마땅한 이름으로 자신을 선언한다.
    public static final class string{
        private string(){}

        public static  int app_name = 0x7f120024;
    }

    // 통상 이런 이미지는 mipmap 폴더를 만든다.
    public static final class mipmap{
        private mipmap(){}

        public static  int app_icon_round = 0x7f0f0001;
        public static  int app_icon = 0x7f0f0000;
        public static  int ic_launcher_foreground = 0x7f0f0003;
        public static  int ic_launcher_background = 0x7f0f0002;
    }
}
