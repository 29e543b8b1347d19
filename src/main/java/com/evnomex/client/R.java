package com.evnomex.client;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2131099708;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 2131230894;

    public static int nostr3 = 2131230963;

    public static int evnomex_launcher_foreground = 2131230984;

    public static int evnomex_launcher_image = 2131230985;

    public static int splash_transparent_icon = 2131230986;

    public static int tv_banner = 2131230990;
  }

  public static final class font {
    private font() {}

    public static int noto_sans_kr = 2131296256;
  }

  public static final class id {
    private id() {}

    public static int subtitle_style_state = 2131362028;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;

    public static int ic_launcher_round = 2131623937;
  }

  public static final class string {
    private string() {}

    public static int action_all_libraries = 2131755035;

    public static int action_cancel = 2131755036;

    public static int action_manage_home = 2131755037;

    public static int action_retry = 2131755038;

    public static int all_libraries_empty = 2131755039;

    public static int all_libraries_title = 2131755040;

    public static int app_name = 2131755044;

    public static int app_tagline = 2131755045;

    public static int continue_watching_remove = 2131755055;

    public static int continue_watching_remove_confirm = 2131755056;

    public static int empty_libraries = 2131755061;

    public static int error_network_offline = 2131755079;

    public static int error_not_found = 2131755080;

    public static int error_permission_denied = 2131755081;

    public static int error_server_offline = 2131755082;

    public static int error_ticket_expired = 2131755083;

    public static int error_token_expired = 2131755084;

    public static int error_unknown = 2131755085;

    public static int home_no_configured_content = 2131755138;

    public static int home_pick_libraries_guidance = 2131755139;

    public static int home_title = 2131755140;

    public static int library_movies = 2131755143;

    public static int library_shows = 2131755144;

    public static int login_action = 2131755145;

    public static int login_password = 2131755146;

    public static int login_title = 2131755147;

    public static int login_username = 2131755148;

    public static int manage_available_section = 2131755215;

    public static int manage_favorite = 2131755216;

    public static int manage_favorite_section = 2131755217;

    public static int manage_move_down = 2131755218;

    public static int manage_move_up = 2131755219;

    public static int manage_title = 2131755220;

    public static int manage_unfavorite = 2131755221;

    public static int playback_preparing = 2131755230;

    public static int playback_skeleton_note = 2131755231;

    public static int schedule_empty = 2131755234;

    public static int schedule_no_program = 2131755235;

    public static int schedule_now = 2131755236;

    public static int schedule_play = 2131755237;

    public static int schedule_title = 2131755238;

    public static int section_continue_watching = 2131755240;

    public static int section_libraries = 2131755241;

    public static int section_pinned_libraries = 2131755242;

    public static int server_address_hint = 2131755244;

    public static int server_checking = 2131755245;

    public static int server_connect_action = 2131755246;

    public static int server_connect_title = 2131755247;

    public static int settings_account = 2131755248;

    public static int settings_demo_mode = 2131755249;

    public static int settings_logout = 2131755250;

    public static int settings_session_revoke = 2131755251;

    public static int settings_sessions = 2131755252;

    public static int settings_sessions_empty = 2131755253;

    public static int settings_theme = 2131755254;

    public static int settings_title = 2131755255;

    public static int tab_home = 2131755263;

    public static int tab_libraries = 2131755264;

    public static int tab_settings = 2131755265;

    public static int totp_action = 2131755269;

    public static int totp_code = 2131755270;

    public static int totp_title = 2131755271;

    public static int totp_trust_device = 2131755272;
  }

  public static final class style {
    private style() {}

    public static int Theme_Maru = 2131820851;

    public static int Theme_Maru_Starting = 2131820852;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131951616;

    public static int data_extraction_rules = 2131951617;
  }
}
