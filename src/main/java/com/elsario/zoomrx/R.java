package com.elsario.zoomrx;

public final class R {

  private R() {
  }

  public static final class anim {

    public static int bottom_up = 2130771980;

    public static int fade_in = 2130771997;

    public static int fade_out = 2130771998;

    public static int slide_in_down = 2130772015;

    public static int slide_in_left = 2130772016;

    public static int slide_in_right = 2130772017;

    public static int slide_in_up = 2130772018;

    public static int slide_out_down = 2130772019;

    public static int slide_out_left = 2130772020;

    public static int slide_out_right = 2130772021;

    public static int slide_out_up = 2130772022;

    public static int top_up = 2130772023;

    private anim() {
    }
  }

  public static final class array {

    public static int splash_rgb = 2130903040;

    private array() {
    }
  }

  public static final class bool {

    public static int isTablet = 2131034117;

    private bool() {
    }
  }

  public static final class color {

    public static int ic_launcher_background = 2131099754;

    public static int zrx_black = 2131100432;

    private color() {
    }
  }

  public static final class dimen {

    public static int font_size_15px = 2131165331;

    public static int loading_size = 2131165342;

    public static int logo_bar_height = 2131165343;

    public static int logo_layout_height = 2131165344;

    public static int logo_layout_width = 2131165345;

    private dimen() {
    }
  }

  public static final class drawable {

    public static int ic_launcher_background = 2131230892;

    public static int ic_launcher_foreground = 2131230893;

    public static int ic_zoomrx_tv = 2131230902;

    public static int microphone = 2131230925;

    public static int zrx_logo_white = 2131231004;

    private drawable() {
    }
  }

  public static final class id {

    public static int activityRootView = 2131296322;

    public static int clearBtn = 2131296360;

    public static int dashboardWebView = 2131296380;

    public static int deeplinkWebView = 2131296385;

    public static int doneBtn = 2131296400;

    public static int questionRootLayout = 2131296586;

    public static int rootLayout = 2131296596;

    public static int signatureRootView = 2131296626;

    public static int signatureView = 2131296627;

    public static int surveyWebView = 2131296662;

    public static int textView = 2131296684;

    private id() {
    }
  }

  public static final class integer {

    public static int path_animation_duration = 2131361860;

    private integer() {
    }
  }

  public static final class layout {

    public static int loading_animation_layout = 2131492910;

    public static int question_base = 2131492968;

    public static int splash = 2131492972;

    private layout() {
    }
  }

  public static final class mipmap {

    public static int ic_launcher = 2131623936;

    public static int ic_launcher_round = 2131623937;

    private mipmap() {
    }
  }

  public static final class string {

    public static int alert_default_msg = 2131820571;

    public static int alert_default_title = 2131820572;

    public static int alert_notification_channel_description = 2131820573;

    public static int app_name = 2131820575;

    public static int audio_recording = 2131820577;

    public static int audio_recording_paused = 2131820578;

    public static int cancel = 2131820592;

    public static int change_url_msg = 2131820593;

    public static int clear = 2131820597;

    public static int com_google_firebase_crashlytics_mapping_file_id = 2131820599;

    public static int default_notification_channel_description = 2131820618;

    public static int default_notification_title = 2131820619;

    public static int default_web_client_id = 2131820620;

    public static int done = 2131820621;

    public static int exit_from_app = 2131820624;

    public static int firebase_database_url = 2131820638;

    public static int gcm_defaultSenderId = 2131820639;

    public static int google_api_key = 2131820640;

    public static int google_app_id = 2131820641;

    public static int google_crash_reporting_api_key = 2131820642;

    public static int google_storage_bucket = 2131820643;

    public static int invalid_image_alert_msg = 2131820646;

    public static int later = 2131820648;

    public static int no = 2131820749;

    public static int ok = 2131820750;

    public static int please_wait = 2131820756;

    public static int project_id = 2131820757;

    public static int rec_alert = 2131820758;

    public static int recording_failed = 2131820759;

    public static int service_notification_channel_description = 2131820764;

    public static int share_dialog_title = 2131820765;

    public static int sign_helper_text = 2131820768;

    public static int stop_BG_music = 2131820770;

    public static int stop_recording = 2131820771;

    public static int survey_download_error_message = 2131820772;

    public static int survey_submit_error = 2131820773;

    public static int t_change_url = 2131820774;

    public static int upgrade = 2131820775;

    public static int upgrade_alert = 2131820776;

    public static int yes = 2131820777;

    public static int zip_retry_msg = 2131820778;

    private string() {
    }
  }

  public static final class style {

    public static int AppBaseTheme = 2131886091;

    public static int DialogTheme = 2131886378;

    public static int Theme_App_Starting = 2131886612;

    private style() {
    }
  }

  public static final class xml {

    public static int provider_paths = 2132017153;

    private xml() {
    }
  }
}
