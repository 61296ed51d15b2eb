package com.elneria.photogallerywidget;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int minutes_hours_seconds=0x7f050000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int photo_frame=0x7f020001;
        public static final int photo_inner=0x7f020002;
    }
    public static final class id {
        public static final int bannedListCheckbox=0x7f070001;
        public static final int bannedListFileText=0x7f070003;
        public static final int bannedListViewItemButton=0x7f070002;
        public static final int bannedRemoveButton=0x7f070000;
        public static final int borderCheckbox=0x7f07002e;
        public static final int box11=0x7f070005;
        public static final int box12=0x7f07000a;
        public static final int box13=0x7f07000f;
        public static final int box14=0x7f070014;
        public static final int box15=0x7f070019;
        public static final int box21=0x7f070006;
        public static final int box22=0x7f07000b;
        public static final int box23=0x7f070010;
        public static final int box24=0x7f070015;
        public static final int box25=0x7f07001a;
        public static final int box31=0x7f070007;
        public static final int box32=0x7f07000c;
        public static final int box33=0x7f070011;
        public static final int box34=0x7f070016;
        public static final int box35=0x7f07001b;
        public static final int box41=0x7f070008;
        public static final int box42=0x7f07000d;
        public static final int box43=0x7f070012;
        public static final int box44=0x7f070017;
        public static final int box45=0x7f07001c;
        public static final int box51=0x7f070009;
        public static final int box52=0x7f07000e;
        public static final int box53=0x7f070013;
        public static final int box54=0x7f070018;
        public static final int box55=0x7f07001d;
        public static final int cancelButton=0x7f07003a;
        public static final int chooseDirLinearLayout=0x7f070029;
        public static final int chooseDirectoryButton=0x7f07002a;
        public static final int choosePictureButton=0x7f070020;
        public static final int croppedFilenameLabel=0x7f070021;
        public static final int cyclePicsCheckbox=0x7f07001f;
        public static final int editBannedButton=0x7f070030;
        public static final int fileCountText=0x7f07002d;
        public static final int fileTypesButton=0x7f070031;
        public static final int listDirectoryText=0x7f070033;
        public static final int neverShowButton=0x7f070038;
        public static final int photo=0x7f070035;
        public static final int photoDirectoryEditText=0x7f07002c;
        public static final int photoDirectoryLabel=0x7f070028;
        public static final int recursiveCheckbox=0x7f07002b;
        public static final int saveSettingsButton=0x7f070032;
        public static final int saveSizesButton=0x7f07001e;
        public static final int setupButton=0x7f070039;
        public static final int singlePictureFilename=0x7f070022;
        public static final int sizesButton=0x7f07002f;
        public static final int skipButton=0x7f070036;
        public static final int timeBetweenEditText=0x7f070026;
        public static final int timeBetweenLabel=0x7f070023;
        public static final int timeLinearLayout=0x7f070025;
        public static final int timeSpinner=0x7f070027;
        public static final int tooOftenWarningLabel=0x7f070024;
        public static final int useDirectoryButton=0x7f070034;
        public static final int viewButton=0x7f070037;
        public static final int widget54=0x7f070004;
    }
    public static final class layout {
        public static final int banned_list=0x7f030000;
        public static final int banned_list_item=0x7f030001;
        public static final int config_sizes=0x7f030002;
        public static final int configuration=0x7f030003;
        public static final int directory_chooser=0x7f030004;
        public static final int directory_list_item=0x7f030005;
        public static final int photo_frame=0x7f030006;
        public static final int photo_frame_no_border=0x7f030007;
        public static final int photo_frame_with_buttons=0x7f030008;
        public static final int photo_frame_with_buttons_horizontal=0x7f030009;
        public static final int photo_frame_with_buttons_when_error=0x7f03000a;
        public static final int photo_single_with_buttons=0x7f03000b;
        public static final int photo_single_with_buttons_when_error=0x7f03000c;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int ban=0x7f060029;
        public static final int banned_files_button=0x7f06001e;
        public static final int cancel=0x7f06002b;
        public static final int change_picture=0x7f060026;
        public static final int choose_dir_label=0x7f060018;
        public static final int choose_directory=0x7f060023;
        public static final int choose_picture=0x7f06001a;
        public static final int cropped_filename_label=0x7f06001b;
        public static final int cycle_pictures=0x7f06000f;
        public static final int default_photo_directory=0x7f060017;
        public static final int edit_banned_title=0x7f060032;
        public static final int feedback_link=0x7f060031;
        public static final int feedback_text=0x7f060030;
        public static final int file_types_button=0x7f06001f;
        public static final int hours=0x7f060012;
        public static final int minutes=0x7f060013;
        public static final int never_show=0x7f060028;
        public static final int no_banned_files=0x7f060033;
        public static final int no_directories=0x7f060016;
        public static final int photo_directory=0x7f060015;
        public static final int problem_loading=0x7f060021;
        public static final int problem_loading_single=0x7f060022;
        public static final int recursive=0x7f060019;
        public static final int remove_selected_from_banned_list=0x7f060034;
        public static final int save_settings=0x7f060020;
        public static final int seconds=0x7f060014;
        public static final int setup=0x7f06002a;
        public static final int show_border=0x7f06001c;
        public static final int size_instructions1=0x7f06002d;
        public static final int size_instructions2=0x7f06002e;
        public static final int size_instructions3=0x7f06002f;
        public static final int sizes_button=0x7f06001d;
        public static final int sizes_page_title=0x7f06002c;
        public static final int time_between=0x7f060010;
        public static final int too_often_warning=0x7f060011;
        public static final int up_directory=0x7f060024;
        public static final int use_directory=0x7f060025;
        public static final int view_picture=0x7f060027;
        public static final int widget_name_2x2=0x7f060001;
        public static final int widget_name_2x3=0x7f060002;
        public static final int widget_name_3x2=0x7f060003;
        public static final int widget_name_3x3=0x7f060004;
        public static final int widget_name_3x4=0x7f060005;
        public static final int widget_name_3x5=0x7f060006;
        public static final int widget_name_4x1=0x7f060007;
        public static final int widget_name_4x2=0x7f060008;
        public static final int widget_name_4x3=0x7f060009;
        public static final int widget_name_4x4=0x7f06000a;
        public static final int widget_name_4x5=0x7f06000b;
        public static final int widget_name_5x3=0x7f06000c;
        public static final int widget_name_5x4=0x7f06000d;
        public static final int widget_name_5x5=0x7f06000e;
    }
    public static final class xml {
        public static final int appwidget_info_2x2=0x7f040000;
        public static final int appwidget_info_2x3=0x7f040001;
        public static final int appwidget_info_3x2=0x7f040002;
        public static final int appwidget_info_3x3=0x7f040003;
        public static final int appwidget_info_3x4=0x7f040004;
        public static final int appwidget_info_3x5=0x7f040005;
        public static final int appwidget_info_4x1=0x7f040006;
        public static final int appwidget_info_4x2=0x7f040007;
        public static final int appwidget_info_4x3=0x7f040008;
        public static final int appwidget_info_4x4=0x7f040009;
        public static final int appwidget_info_4x5=0x7f04000a;
        public static final int appwidget_info_5x3=0x7f04000b;
        public static final int appwidget_info_5x4=0x7f04000c;
        public static final int appwidget_info_5x5=0x7f04000d;
    }
}
