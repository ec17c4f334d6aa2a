package com.bririlia.demo;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f060045;

    public static int psico_navy_900 = 0x7f06005c;
  }

  public static final class drawable {
    private drawable() {}

    public static int badge_bell = 0x7f080052;

    public static int badge_brain = 0x7f080053;

    public static int badge_calendar = 0x7f080054;

    public static int badge_chat = 0x7f080055;

    public static int badge_document = 0x7f080056;

    public static int badge_help = 0x7f080057;

    public static int badge_leaf = 0x7f080058;

    public static int badge_lock = 0x7f080059;

    public static int badge_person = 0x7f08005a;

    public static int badge_progress_bars = 0x7f08005b;

    public static int badge_progress_book = 0x7f08005c;

    public static int badge_progress_chat = 0x7f08005d;

    public static int badge_progress_social = 0x7f08005e;

    public static int badge_progress_star = 0x7f08005f;

    public static int badge_shield = 0x7f080060;

    public static int badge_sliders = 0x7f080061;

    public static int brand_logo_mark = 0x7f080062;

    public static int brand_logo_wordmark = 0x7f080063;

    public static int brand_tagline_steps = 0x7f080064;

    public static int feeling_better = 0x7f080080;

    public static int feeling_bit_better = 0x7f080081;

    public static int feeling_more_stressed = 0x7f080082;

    public static int feeling_much_better = 0x7f080083;

    public static int feeling_same = 0x7f080084;

    public static int home_ic_bell = 0x7f080089;

    public static int home_ic_chat = 0x7f08008a;

    public static int home_ic_exercises = 0x7f08008b;

    public static int home_ic_journal = 0x7f08008c;

    public static int home_ic_resources = 0x7f08008d;

    public static int home_ic_simulation = 0x7f08008e;

    public static int home_ic_social = 0x7f08008f;

    public static int logo_bririlia_mark = 0x7f080096;

    public static int mascot_pair_celebrate = 0x7f080097;

    public static int mascot_pair_highfive = 0x7f080098;

    public static int mascot_pair_sitting = 0x7f080099;

    public static int mascot_ring_standing = 0x7f08009a;

    public static int mascot_ring_waving = 0x7f08009b;

    public static int mascot_yarn_standing = 0x7f08009c;

    public static int mood_angry = 0x7f08009d;

    public static int mood_anxious = 0x7f08009e;

    public static int mood_calm = 0x7f08009f;

    public static int mood_happy = 0x7f0800a0;

    public static int mood_sad = 0x7f0800a1;

    public static int mood_tired = 0x7f0800a2;

    public static int nav_home = 0x7f0800a3;

    public static int nav_journal = 0x7f0800a4;

    public static int nav_profile = 0x7f0800a5;

    public static int nav_progress = 0x7f0800a6;

    public static int nav_tools = 0x7f0800a7;
    public static int reward_day = 0x7f0800b4;

    public static int sim_ic_direct = 0x7f0800b5;

    public static int sim_ic_gentle = 0x7f0800b6;

    public static int sim_ic_scenario = 0x7f0800b7;

    public static int step_done = 0x7f0800b8;

    public static int tile_calendar = 0x7f0800ba;

    public static int tile_chat = 0x7f0800bb;

    public static int tile_heart = 0x7f0800bc;

    public static int tile_leaf = 0x7f0800bd;

    public static int tile_lungs = 0x7f0800be;

    public static int tile_person = 0x7f0800bf;

    public static int tile_star = 0x7f0800c0;

    public static int tool_dumbbell = 0x7f0800c1;

    public static int tool_folder = 0x7f0800c2;

    public static int tool_heart = 0x7f0800c3;

    public static int tool_leaf = 0x7f0800c4;

    public static int tool_pencil = 0x7f0800c5;

    public static int tool_person = 0x7f0800c6;

    public static int ui_arrow_right = 0x7f0800c9;

    public static int ui_avatar_camera = 0x7f0800ca;

    public static int ui_btn_back = 0x7f0800cb;

    public static int ui_btn_chevron_circle = 0x7f0800cc;

    public static int ui_btn_close = 0x7f0800cd;

    public static int ui_btn_end = 0x7f0800ce;

    public static int ui_btn_mute = 0x7f0800cf;

    public static int ui_btn_profile = 0x7f0800d0;

    public static int ui_btn_trash = 0x7f0800d1;

    public static int ui_chevron_right = 0x7f0800d2;

    public static int ui_mic = 0x7f0800d3;

    public static int ui_mic_glow = 0x7f0800d4;

    public static int voice_orb = 0x7f0800d5;
  }

  public static final class font {
    private font() {}

    public static int montserrat = 0x7f090000;

    public static int montserrat_medium = 0x7f090001;

    public static int montserrat_semibold = 0x7f090002;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_round = 0x7f0e0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f100020;

    public static int default_web_client_id = 0x7f100041;

    public static int gcm_defaultSenderId = 0x7f10004d;

    public static int google_api_key = 0x7f100051;

    public static int google_app_id = 0x7f100052;

    public static int google_crash_reporting_api_key = 0x7f100053;

    public static int google_storage_bucket = 0x7f100054;

    public static int project_id = 0x7f10009b;

    public static int separate_launcher_name = 0x7f1000a0;
  }

  public static final class style {
    private style() {}

    public static int Theme_BririLia = 0x7f110110;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f130000;

    public static int data_extraction_rules = 0x7f130001;

    public static int network_security_config = 0x7f130003;
  }
}
