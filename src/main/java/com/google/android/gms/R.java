package com.google.android.gms;

public final class R {
    public static final class attr {
        public static final int cameraBearing=0x7f010020;
        public static final int cameraTargetLat=0x7f010021;
        public static final int cameraTargetLng=0x7f010022;
        public static final int cameraTilt=0x7f010023;
        public static final int cameraZoom=0x7f010024;
        public static final int mapType=0x7f01001f;
        public static final int uiCompass=0x7f010025;
        public static final int uiRotateGestures=0x7f010026;
        public static final int uiScrollGestures=0x7f010027;
        public static final int uiTiltGestures=0x7f010028;
        public static final int uiZoomControls=0x7f010029;
        public static final int uiZoomGestures=0x7f01002a;
        public static final int useViewLifecycle=0x7f01002b;
        public static final int zOrderOnTop=0x7f01002c;
    }
    public static final class id {
        public static final int hybrid=0x7f050008;
        public static final int none=0x7f050000;
        public static final int normal=0x7f050005;
        public static final int satellite=0x7f050006;
        public static final int terrain=0x7f050007;
    }
    public static final class styleable {
        public static final int[] MapAttrs={
            0x7f01001f, 0x7f010020, 0x7f010021, 0x7f010022,
            0x7f010023, 0x7f010024, 0x7f010025, 0x7f010026,
            0x7f010027, 0x7f010028, 0x7f010029, 0x7f01002a,
            0x7f01002b, 0x7f01002c
        };
        public static final int MapAttrs_cameraBearing=1;
        public static final int MapAttrs_cameraTargetLat=2;
        public static final int MapAttrs_cameraTargetLng=3;
        public static final int MapAttrs_cameraTilt=4;
        public static final int MapAttrs_cameraZoom=5;
        public static final int MapAttrs_mapType=0;
        public static final int MapAttrs_uiCompass=6;
        public static final int MapAttrs_uiRotateGestures=7;
        public static final int MapAttrs_uiScrollGestures=8;
        public static final int MapAttrs_uiTiltGestures=9;
        public static final int MapAttrs_uiZoomControls=10;
        public static final int MapAttrs_uiZoomGestures=11;
        public static final int MapAttrs_useViewLifecycle=12;
        public static final int MapAttrs_zOrderOnTop=13;
    }
    public static final class string {
        public static final int auth_client_availability_notification_title=0x7f0b000e;
        public static final int auth_client_play_services_err_notification_msg=0x7f0b000f;
        public static final int auth_client_requested_by_msg=0x7f0b0010;
        public static final int common_google_play_services_enable_button=0x7f0b0006;
        public static final int common_google_play_services_enable_text=0x7f0b0005;
        public static final int common_google_play_services_enable_title=0x7f0b0004;
        public static final int common_google_play_services_install_button=0x7f0b0003;
        public static final int common_google_play_services_install_text_phone=0x7f0b0001;
        public static final int common_google_play_services_install_text_tablet=0x7f0b0002;
        public static final int common_google_play_services_install_title=0x7f0b0000;
        public static final int common_google_play_services_unknown_issue=0x7f0b0009;
        public static final int common_google_play_services_unsupported_text=0x7f0b000b;
        public static final int common_google_play_services_unsupported_title=0x7f0b000a;
        public static final int common_google_play_services_update_button=0x7f0b000c;
        public static final int common_google_play_services_update_text=0x7f0b0008;
        public static final int common_google_play_services_update_title=0x7f0b0007;
        public static final int common_signin_button_text_long=0x7f0b000d;
    }
}
