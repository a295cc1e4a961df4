package com.netease.androidsdk;

public final class R {
    public static final class drawable {
        public static final int dialog_bg = 2130837519;
        public static final int ic_action_search = 2130837539;
        public static final int ic_launcher = 2130837540;
        public static final int icon = 2130837541;
    }
    public static final class layout {
        public static final int main = 2130903055;
        public static final int oauth = 2130903057;
        public static final int sendblog = 2130903069;
    }
    public static final class string {
        public static final int app_name = 2131034112;
        public static final int getaccountinfo = 2131034114;
        public static final int getpublic = 2131034117;
        public static final int gettimeline = 2131034115;
        public static final int oauthexchange = 2131034113;
        public static final int sendblog = 2131034116;
    }
    public static final class style {
        public static final int AppTheme = 2131099648;
        public static final int Theme_Dialog = 2131099649;
    }
    public static final class id {
        public static final int button1 = 2131492903;
        public static final int content = 2131492911;
        public static final int editText1 = 2131492941;
        public static final int getaccount = 2131492906;
        public static final int getpublic = 2131492909;
        public static final int gettimeline = 2131492907;
        public static final int horizontalScrollView1 = 2131492905;
        public static final int layout = 2131492904;
        public static final int scrollView1 = 2131492910;
        public static final int sendblog = 2131492908;
        public static final int textView1 = 2131492902;
        public static final int webView1 = 2131492912;
    }
}
