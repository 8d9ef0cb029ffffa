package com.jaltenia;

public final class R {
  private R() {}

  public static final class drawable {
    public static int foximoon_symbol = 0x7f0800b1;
    public static int rn_edit_text_material = 0x7f0800cb;
    public static int src_shared_ui_icons_bell = 0x7f0800cc;
    public static int src_shared_ui_icons_bookopen = 0x7f0800cd;
    public static int src_shared_ui_icons_designarrowdownup = 0x7f0800ce;
    public static int src_shared_ui_icons_designcalendardays = 0x7f0800cf;
    public static int src_shared_ui_icons_designcheckcheck = 0x7f0800d0;
    public static int src_shared_ui_icons_designchevrondown = 0x7f0800d1;
    public static int src_shared_ui_icons_designchevronleft = 0x7f0800d2;
    public static int src_shared_ui_icons_designcirclecheck = 0x7f0800d3;
    public static int src_shared_ui_icons_designcircleplay = 0x7f0800d4;
    public static int src_shared_ui_icons_designclipboardcheck = 0x7f0800d5;
    public static int src_shared_ui_icons_designclock3 = 0x7f0800d6;
    public static int src_shared_ui_icons_designcloudoff = 0x7f0800d7;
    public static int src_shared_ui_icons_designdownload = 0x7f0800d8;
    public static int src_shared_ui_icons_designfiletext = 0x7f0800d9;
    public static int src_shared_ui_icons_designgraduationcap = 0x7f0800da;
    public static int src_shared_ui_icons_designheadset = 0x7f0800db;
    public static int src_shared_ui_icons_designinfo = 0x7f0800dc;
    public static int src_shared_ui_icons_designlayers3 = 0x7f0800dd;
    public static int src_shared_ui_icons_designlayoutgrid = 0x7f0800de;
    public static int src_shared_ui_icons_designlink2 = 0x7f0800df;
    public static int src_shared_ui_icons_designlist = 0x7f0800e0;
    public static int src_shared_ui_icons_designlogout = 0x7f0800e1;
    public static int src_shared_ui_icons_designmaximize = 0x7f0800e2;
    public static int src_shared_ui_icons_designmenu = 0x7f0800e3;
    public static int src_shared_ui_icons_designmessagesquaretext = 0x7f0800e4;
    public static int src_shared_ui_icons_designminimize = 0x7f0800e5;
    public static int src_shared_ui_icons_designpaperclip = 0x7f0800e6;
    public static int src_shared_ui_icons_designpause = 0x7f0800e7;
    public static int src_shared_ui_icons_designplay = 0x7f0800e8;
    public static int src_shared_ui_icons_designreceipttext = 0x7f0800e9;
    public static int src_shared_ui_icons_designsearch = 0x7f0800ea;
    public static int src_shared_ui_icons_designsettings = 0x7f0800eb;
    public static int src_shared_ui_icons_designshieldcheck = 0x7f0800ec;
    public static int src_shared_ui_icons_designslidershorizontal = 0x7f0800ed;
    public static int src_shared_ui_icons_designsmartphone = 0x7f0800ee;
    public static int src_shared_ui_icons_designsparkles = 0x7f0800ef;
    public static int src_shared_ui_icons_designtrash2 = 0x7f0800f0;
    public static int src_shared_ui_icons_designtrianglealert = 0x7f0800f1;
    public static int src_shared_ui_icons_designuserroundcheck = 0x7f0800f2;
    public static int src_shared_ui_icons_designvolume2 = 0x7f0800f3;
    public static int src_shared_ui_icons_designvolumex = 0x7f0800f4;
    public static int src_shared_ui_icons_designwallet = 0x7f0800f5;
    public static int src_shared_ui_icons_designx = 0x7f0800f6;
    public static int src_shared_ui_icons_foximoonheader = 0x7f0800f7;
    public static int src_shared_ui_icons_learnerauthart = 0x7f0800f8;
    public static int src_shared_ui_icons_learnercoveramber = 0x7f0800f9;
    public static int src_shared_ui_icons_learnercoverblue = 0x7f0800fa;
    public static int src_shared_ui_icons_learnercoverpurple = 0x7f0800fb;
    public static int src_shared_ui_icons_learnercoverwide = 0x7f0800fc;
    public static int src_shared_ui_icons_lockkeyhole = 0x7f0800fd;
    public static int src_shared_ui_icons_radio = 0x7f0800fe;
    public static int src_shared_ui_icons_userround = 0x7f0800ff;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623952;
    public static int ic_launcher_round = 2131623953;

    private mipmap() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f120007;

    private style() {}
  }

  public static final class string {
    public static int app_name = 0x7f11001d;
    public static int react_native_dev_server_ip = 0x7f110088;

    private string() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 0x7f0b0006;

    private integer() {}
  }

  public static final class raw {
    public static int isrg_root_x1 = 0x7f100000;
    public static int keep = 0x7f100001;

    private raw() {}
  }

  public static final class xml {
    public static int foximoon_network_security = 0x7f140000;
    public static int lesson_file_paths = 0x7f140001;
    public static int offline_backup_rules = 0x7f140002;
    public static int offline_data_extraction_rules = 0x7f140003;

    private xml() {}
  }
}
