package com.example.riverpilot;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034145;
        public static int white = 2131035085;
    }

    public static final class drawable {
        private drawable() {}

        public static int cevni_a1 = 2131165317;
        public static int cevni_a10a = 2131165318;
        public static int cevni_a10b = 2131165319;
        public static int cevni_a12 = 2131165320;
        public static int cevni_a13 = 2131165321;
        public static int cevni_a14 = 2131165322;
        public static int cevni_a15 = 2131165323;
        public static int cevni_a16 = 2131165324;
        public static int cevni_a17 = 2131165325;
        public static int cevni_a18 = 2131165326;
        public static int cevni_a19 = 2131165327;
        public static int cevni_a1a = 2131165328;
        public static int cevni_a2 = 2131165329;
        public static int cevni_a20 = 2131165330;
        public static int cevni_a3 = 2131165331;
        public static int cevni_a4 = 2131165332;
        public static int cevni_a5 = 2131165333;
        public static int cevni_a5_1 = 2131165334;
        public static int cevni_a6 = 2131165335;
        public static int cevni_a7 = 2131165336;
        public static int cevni_a8 = 2131165337;
        public static int cevni_a9 = 2131165338;
        public static int cevni_b1 = 2131165339;
        public static int cevni_b11 = 2131165340;
        public static int cevni_b12 = 2131165341;
        public static int cevni_b2a = 2131165342;
        public static int cevni_b2b = 2131165343;
        public static int cevni_b3a = 2131165344;
        public static int cevni_b3b = 2131165345;
        public static int cevni_b4a = 2131165346;
        public static int cevni_b4b = 2131165347;
        public static int cevni_b5 = 2131165348;
        public static int cevni_b6 = 2131165349;
        public static int cevni_b7 = 2131165350;
        public static int cevni_b8 = 2131165351;
        public static int cevni_b9a = 2131165352;
        public static int cevni_b9b = 2131165353;
        public static int cevni_c1 = 2131165354;
        public static int cevni_c2 = 2131165355;
        public static int cevni_c3 = 2131165356;
        public static int cevni_c4 = 2131165357;
        public static int cevni_c5a = 2131165358;
        public static int cevni_c5b = 2131165359;
        public static int cevni_d1a = 2131165360;
        public static int cevni_d1b = 2131165361;
        public static int cevni_d2 = 2131165362;
        public static int cevni_d3 = 2131165363;
        public static int cevni_e1 = 2131165364;
        public static int cevni_e10a = 2131165365;
        public static int cevni_e10b = 2131165366;
        public static int cevni_e10c = 2131165367;
        public static int cevni_e10d = 2131165368;
        public static int cevni_e10e = 2131165369;
        public static int cevni_e10f = 2131165370;
        public static int cevni_e11 = 2131165371;
        public static int cevni_e13 = 2131165372;
        public static int cevni_e14 = 2131165373;
        public static int cevni_e15 = 2131165374;
        public static int cevni_e16 = 2131165375;
        public static int cevni_e17 = 2131165376;
        public static int cevni_e18 = 2131165377;
        public static int cevni_e19 = 2131165378;
        public static int cevni_e2 = 2131165379;
        public static int cevni_e20 = 2131165380;
        public static int cevni_e21 = 2131165381;
        public static int cevni_e22 = 2131165382;
        public static int cevni_e23 = 2131165383;
        public static int cevni_e24 = 2131165384;
        public static int cevni_e25 = 2131165385;
        public static int cevni_e26 = 2131165386;
        public static int cevni_e26_1 = 2131165387;
        public static int cevni_e27 = 2131165388;
        public static int cevni_e27_1 = 2131165389;
        public static int cevni_e3 = 2131165390;
        public static int cevni_e4a = 2131165391;
        public static int cevni_e4b = 2131165392;
        public static int cevni_e5 = 2131165393;
        public static int cevni_e5_1 = 2131165394;
        public static int cevni_e5_10 = 2131165395;
        public static int cevni_e5_11 = 2131165396;
        public static int cevni_e5_12 = 2131165397;
        public static int cevni_e5_13 = 2131165398;
        public static int cevni_e5_14 = 2131165399;
        public static int cevni_e5_15 = 2131165400;
        public static int cevni_e5_2 = 2131165401;
        public static int cevni_e5_3 = 2131165402;
        public static int cevni_e5_4 = 2131165403;
        public static int cevni_e5_5 = 2131165404;
        public static int cevni_e5_6 = 2131165405;
        public static int cevni_e5_7 = 2131165406;
        public static int cevni_e5_8 = 2131165407;
        public static int cevni_e5_9 = 2131165408;
        public static int cevni_e6 = 2131165409;
        public static int cevni_e7 = 2131165410;
        public static int cevni_e7_1 = 2131165411;
        public static int cevni_e8 = 2131165412;
        public static int cevni_e9a = 2131165413;
        public static int cevni_e9b = 2131165414;
        public static int cevni_e9c = 2131165415;
        public static int cevni_e9d = 2131165416;
        public static int cevni_e9e = 2131165417;
        public static int cevni_e9f = 2131165418;
        public static int cevni_e9g = 2131165419;
        public static int cevni_e9h = 2131165420;
        public static int cevni_e9i = 2131165421;
        public static int ic_launcher_background = 2131165460;
        public static int ic_launcher_foreground = 2131165461;
        public static int ic_officer = 2131165474;
        public static int ic_vessel = 2131165476;
        public static int ic_vessel_medium_boat = 2131165477;
        public static int ic_vessel_small_boat = 2131165478;
        public static int ic_vessel_small_yacht = 2131165479;
    }

    public static final class id {
        private id() {}

        public static int main = 2131230993;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class string {
        private string() {}

        public static int activate_license_button = 2131755037;
        public static int active = 2131755038;
        public static int air_temp = 2131755039;
        public static int air_temperature = 2131755040;
        public static int app_name = 2131755042;
        public static int avg_speed_panel = 2131755045;
        public static int back = 2131755046;
        public static int balancing_active = 2131755047;
        public static int battery = 2131755050;
        public static int battery_analytics_tab = 2131755051;
        public static int battery_label = 2131755052;
        public static int battery_source_desc = 2131755053;
        public static int battery_source_section = 2131755054;
        public static int bms_control_gates = 2131755056;
        public static int captain_name_hint = 2131755085;
        public static int captain_name_label = 2131755086;
        public static int cd_back = 2131756032;
        public static int cell_voltages = 2131755087;
        public static int changelog_retry = 2131756033;
        public static int changelog_title = 2131756034;
        public static int charging = 2131755091;
        public static int cloud_dropbox = 2131755095;
        public static int cloud_google_drive = 2131755096;
        public static int cloud_requires_app = 2131755097;
        public static int cloud_storage_desc = 2131755098;
        public static int cloud_storage_section = 2131755099;
        public static int cloud_via_picker = 2131755100;
        public static int connected = 2131755120;
        public static int cruising_efficiently = 2131755121;
        public static int current = 2131755122;
        public static int dashboard = 2131755124;
        public static int dashboard_panel = 2131755125;
        public static int disabled = 2131755128;
        public static int discharging = 2131755129;
        public static int disconnected = 2131755130;
        public static int distance_traveled = 2131755131;
        public static int efficiency_status = 2131755133;
        public static int elapsed_time_panel = 2131755134;
        public static int enter_ip = 2131755135;
        public static int esp32_config = 2131755138;
        public static int esp32_ip_hint = 2131755139;
        public static int esp32_ip_label = 2131755140;
        public static int export_all_label = 2131755141;
        public static int export_label = 2131755142;
        public static int export_section = 2131755143;
        public static int export_to_downloads = 2131755144;
        public static int fetching_weather = 2131755149;
        public static int filter_daily = 2131755151;
        public static int filter_monthly = 2131755152;
        public static int filter_total = 2131755153;
        public static int gcm_defaultSenderId = 2131755166;
        public static int general_section = 2131755167;
        public static int google_api_key = 2131755168;
        public static int google_app_id = 2131755169;
        public static int google_crash_reporting_api_key = 2131755170;
        public static int google_storage_bucket = 2131755171;
        public static int gps_external_desc = 2131755172;
        public static int gps_external_label = 2131755173;
        public static int gps_internal_desc = 2131755174;
        public static int gps_internal_label = 2131755175;
        public static int gps_source = 2131755176;
        public static int gusts = 2131755177;
        public static int high_drain_warning = 2131755179;
        public static int import_route_label = 2131755182;
        public static int import_section = 2131755183;
        public static int ip_invalid = 2131755186;
        public static int kanal16 = 2131755188;
        public static int language = 2131755189;
        public static int last_update = 2131755190;
        public static int license_coming_soon = 2131755191;
        public static int license_password_label = 2131755192;
        public static int license_section = 2131755193;
        public static int license_status_unlicensed = 2131755194;
        public static int license_username_label = 2131755195;
        public static int map_source = 2131755273;
        public static int marine_bms_dashboard = 2131755278;
        public static int moving_avg_speed_panel = 2131755306;
        public static int mqtt_broker_section = 2131755307;
        public static int mqtt_host_hint = 2131755308;
        public static int mqtt_host_label = 2131755309;
        public static int mqtt_pass_label = 2131755310;
        public static int mqtt_port_hint = 2131755311;
        public static int mqtt_port_label = 2131755312;
        public static int mqtt_topic_hint = 2131755313;
        public static int mqtt_topic_label = 2131755314;
        public static int mqtt_user_label = 2131755315;
        public static int nav_battery_logs = 2131755389;
        public static int nav_route_planner = 2131755392;
        public static int nav_voyage_logs = 2131755393;
        public static int navigation = 2131755394;
        public static int no_voyages_recorded = 2131755396;
        public static int offline_body = 2131755520;
        public static int offline_dismiss = 2131755521;
        public static int offline_title = 2131755522;
        public static int onboarding_welcome_body = 2131755509;
        public static int optimal_cruise_speed = 2131755399;
        public static int owm_api_key_hint = 2131755400;
        public static int owm_api_key_label = 2131755401;
        public static int owm_api_key_note = 2131755402;
        public static int panel_desc = 2131755403;
        public static int project_id = 2131755409;
        public static int route_planner = 2131755414;
        public static int running = 2131755415;
        public static int save_connect = 2131755417;
        public static int screens_section = 2131755418;
        public static int settings = 2131755428;
        public static int sonar_critical_depth_hint = 2131755433;
        public static int sonar_critical_depth_invalid = 2131755434;
        public static int sonar_critical_depth_label = 2131755435;
        public static int sonar_dialog_body = 2131755436;
        public static int sonar_dialog_confirm = 2131755437;
        public static int sonar_dialog_dismiss = 2131755438;
        public static int sonar_dialog_title = 2131755439;
        public static int sonar_ip_hint = 2131755440;
        public static int sonar_ip_label = 2131755441;
        public static int sonar_source_active_local = 2131755442;
        public static int sonar_source_active_mqtt = 2131755443;
        public static int sonar_source_desc = 2131755444;
        public static int sonar_source_section = 2131755445;
        public static int sonar_source_shared_broker_note = 2131755446;
        public static int sonar_start_sonar = 2131755447;
        public static int sonar_stop = 2131755448;
        public static int source_active_local = 2131755449;
        public static int source_active_mqtt = 2131755450;
        public static int speed_unit = 2131755451;
        public static int stationary = 2131755456;
        public static int statistics = 2131755457;
        public static int telemetry_source_label = 2131755461;
        public static int temp = 2131755462;
        public static int time_per_speed = 2131755464;
        public static int total_cycles = 2131755468;
        public static int total_runtime = 2131755469;
        public static int trip_statistics = 2131755470;
        public static int uv_index = 2131755472;
        public static int vessel_name_hint = 2131755473;
        public static int vessel_name_label = 2131755474;
        public static int vessel_reg_hint = 2131755475;
        public static int vessel_reg_info = 2131755476;
        public static int vessel_reg_label = 2131755477;
        public static int voice_report_desc = 2131755478;
        public static int voice_report_section = 2131755479;
        public static int voltage = 2131755480;
        public static int voyage_analytics_tab = 2131755481;
        public static int vr_air_temp = 2131755482;
        public static int vr_bearing = 2131755483;
        public static int vr_bms_temp = 2131755484;
        public static int vr_current = 2131755485;
        public static int vr_distance = 2131755486;
        public static int vr_elapsed_time = 2131755487;
        public static int vr_feels_like = 2131755488;
        public static int vr_soc = 2131755489;
        public static int vr_sonar_depth = 2131755490;
        public static int vr_speed = 2131755491;
        public static int vr_uv_index = 2131755492;
        public static int vr_voltage = 2131755493;
        public static int vr_water_temp = 2131755494;
        public static int vr_wind_gusts = 2131755495;
        public static int vr_wind_speed = 2131755496;
        public static int waiting_data = 2131755497;
        public static int water_temp = 2131755498;
        public static int water_temperature_label = 2131755499;
        public static int weather_info = 2131755500;
        public static int weather_source_active_openmeteo = 2131755501;
        public static int weather_source_active_owm = 2131755502;
        public static int weather_source_desc = 2131755503;
        public static int weather_source_section = 2131755504;
        public static int wifi_signal = 2131755505;
        public static int wind = 2131755506;
        public static int wind_gusts_label = 2131755507;
        public static int wind_speed_label = 2131755508;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_RiverPilot = 2131820671;
        public static int Theme_RiverPilot = 2131821397;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;
    }
}
