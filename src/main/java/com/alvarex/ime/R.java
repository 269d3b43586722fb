package com.alvarex.ime;

public final class R {

  private R() {}

  public static final class color {
    private color() {}

    public static int brand_ring = 0x7f020000;

    public static int launcher_background = 0x7f020001;
  }

  public static final class drawable {
    private drawable() {}

    public static int brand_wordmark = 0x7f030000;

    public static int donation_qr = 0x7f030001;

    public static int ic_app_back = 0x7f030002;

    public static int ic_app_back_chevron = 0x7f030003;

    public static int ic_app_backup = 0x7f030004;

    public static int ic_app_candidates = 0x7f030005;

    public static int ic_app_check = 0x7f030006;

    public static int ic_app_chevron = 0x7f030007;

    public static int ic_app_clear = 0x7f030008;

    public static int ic_app_clipboard = 0x7f030009;

    public static int ic_app_close_fill = 0x7f03000a;

    public static int ic_app_code = 0x7f03000b;

    public static int ic_app_components = 0x7f03000c;

    public static int ic_app_devices = 0x7f03000d;

    public static int ic_app_gesture = 0x7f03000e;

    public static int ic_app_guide = 0x7f03000f;

    public static int ic_app_input = 0x7f030010;

    public static int ic_app_keyboard = 0x7f030011;

    public static int ic_app_keys = 0x7f030012;

    public static int ic_app_link = 0x7f030013;

    public static int ic_app_look = 0x7f030014;

    public static int ic_app_manage = 0x7f030015;

    public static int ic_app_more = 0x7f030016;

    public static int ic_app_privacy = 0x7f030017;

    public static int ic_app_qr = 0x7f030018;

    public static int ic_app_search = 0x7f030019;

    public static int ic_app_voice = 0x7f03001a;

    public static int ic_app_words = 0x7f03001b;

    public static int ic_alvarex_launcher = 0x7f03001c;

    public static int ic_alvarex_launcher_fg = 0x7f03001d;

    public static int ic_alvarex_mark = 0x7f03001e;

    public static int ic_device_computer = 0x7f03001f;

    public static int ic_device_phone = 0x7f030020;

    public static int ic_device_tablet = 0x7f030021;

    public static int ic_emoji_activity = 0x7f030022;

    public static int ic_emoji_flags = 0x7f030023;

    public static int ic_emoji_food = 0x7f030024;

    public static int ic_emoji_nature = 0x7f030025;

    public static int ic_emoji_objects = 0x7f030026;

    public static int ic_emoji_other = 0x7f030027;

    public static int ic_emoji_people = 0x7f030028;

    public static int ic_emoji_recent = 0x7f030029;

    public static int ic_emoji_symbols = 0x7f03002a;

    public static int ic_emoji_travel = 0x7f03002b;

    public static int ic_feedback = 0x7f03002c;

    public static int ic_home = 0x7f03002d;

    public static int ic_key_caps_lock = 0x7f03002e;

    public static int ic_key_chevron = 0x7f03002f;

    public static int ic_key_delete = 0x7f030030;

    public static int ic_key_emoji = 0x7f030031;

    public static int ic_key_shift = 0x7f030032;

    public static int ic_key_shift_active = 0x7f030033;

    public static int ic_keyboard = 0x7f030034;

    public static int ic_menu_clipboard = 0x7f030035;

    public static int ic_menu_globe = 0x7f030036;

    public static int ic_menu_mic = 0x7f030037;

    public static int ic_menu_resize = 0x7f030038;

    public static int ic_menu_sliders = 0x7f030039;

    public static int ic_person = 0x7f03003a;

    public static int ic_quick_fullwidth = 0x7f03003b;

    public static int ic_quick_height = 0x7f03003c;

    public static int ic_quick_layout = 0x7f03003d;

    public static int ic_quick_onehand = 0x7f03003e;

    public static int ic_quick_script = 0x7f03003f;

    public static int ic_quick_settings = 0x7f030040;

    public static int ic_tab_about = 0x7f030041;

    public static int ic_tab_about_fill = 0x7f030042;

    public static int ic_tab_heart = 0x7f030043;

    public static int ic_tab_heart_fill = 0x7f030044;

    public static int ic_tab_home = 0x7f030045;

    public static int ic_tab_home_fill = 0x7f030046;

    public static int ic_tab_support = 0x7f030047;

    public static int ic_tab_support_fill = 0x7f030048;

    public static int ic_tab_sync = 0x7f030049;

    public static int ic_tab_sync_fill = 0x7f03004a;
  }

  public static final class id {
    private id() {}

    public static int key_src = 0x7f040003;

    public static int motion_press_chain = 0x7f040004;

    public static int motion_springs = 0x7f040005;

    public static int page_column = 0x7f040006;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f060000;
  }

  public static final class style {
    private style() {}

    public static int Theme_Alvarex = 0x7f090000;
  }

  public static final class xml {
    private xml() {}

    public static int method = 0x7f0b0000;
  }
}
