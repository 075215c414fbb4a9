package zw.co.zimbiz;

/**
 * Top-level class to access all generated resource IDs.
 */
public final class R {
  private R() {
  }

  /**
   * Color values generated from the app's resources.
   */
  public static final class color {
    public static int ic_launcher_background = 2131099702;

    public static int zimbiz_aqua = 2131099741;

    public static int zimbiz_background = 2131099742;

    public static int zimbiz_deep_teal = 2131099743;

    public static int zimbiz_ink = 2131099744;

    public static int zimbiz_paper = 2131099745;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 2131230822;

    public static int ic_launcher_monochrome = 2131230823;

    private drawable() {
    }
  }

  /**
   * Font resources generated from the app's resources.
   */
  public static final class font {
    public static int plex_mono_medium = 2131296256;

    public static int plex_sans_bold = 2131296257;

    public static int plex_sans_medium = 2131296258;

    public static int plex_sans_regular = 2131296259;

    public static int plex_sans_semibold = 2131296260;

    public static int sora_bold = 2131296261;

    public static int sora_extrabold = 2131296262;

    public static int sora_semibold = 2131296263;

    private font() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    public static int ic_launcher_round = 2131623937;

    private mipmap() {
    }
  }

  /**
   * String values generated from the app's resources.
   */
  public static final class string {
    public static int app_name = 2131755038;

    public static int cancel = 2131755047;

    public static int customers = 2131755051;

    public static int inventory = 2131755069;

    public static int sales = 2131755149;

    public static int save = 2131755150;

    public static int ui_activate_licence = 2131755163;

    public static int ui_add_customer = 2131755164;

    public static int ui_add_expense = 2131755165;

    public static int ui_add_product = 2131755166;

    public static int ui_add_staff_user = 2131755167;

    public static int ui_add_your_first_product_to_start_selling = 2131755168;

    public static int ui_adjust = 2131755169;

    public static int ui_all_demo_records_will_be_removed_you_can_then_create_your_real_bu =
        2131755170;

    public static int ui_allow_customer_credit = 2131755171;

    public static int ui_amount = 2131755172;

    public static int ui_ask_the_owner_for_customer_access = 2131755173;

    public static int ui_ask_the_owner_for_expense_access = 2131755174;

    public static int ui_ask_the_owner_for_product_access = 2131755175;

    public static int ui_ask_the_owner_for_sales_access = 2131755176;

    public static int ui_ask_the_owner_for_sales_permission = 2131755177;

    public static int ui_back = 2131755178;

    public static int ui_backup_passphrase_12_characters = 2131755179;

    public static int ui_backup_reminder = 2131755180;

    public static int ui_block_screenshots = 2131755181;

    public static int ui_business_name = 2131755182;

    public static int ui_business_reports = 2131755183;

    public static int ui_business_settings_exchange_rate = 2131755184;

    public static int ui_business_type = 2131755185;

    public static int ui_cancel = 2131755186;

    public static int ui_category = 2131755187;

    public static int ui_category_or_enter_your_own = 2131755188;

    public static int ui_change_owner_pin = 2131755189;

    public static int ui_choose_backup_to_restore = 2131755190;

    public static int ui_choose_business_logo = 2131755191;

    public static int ui_choose_what_fits_your_business = 2131755192;

    public static int ui_columns_name_sku_category_cost_price_currency_quantity_threshold_ =
        2131755193;

    public static int ui_confirm_sale = 2131755194;

    public static int ui_currency = 2131755195;

    public static int ui_customer = 2131755196;

    public static int ui_customers_debt_book = 2131755197;

    public static int ui_customers_debt_payments = 2131755198;

    public static int ui_daily_backup_reminder_in_dashboard = 2131755199;

    public static int ui_daily_report = 2131755200;

    public static int ui_dark_theme = 2131755201;

    public static int ui_date_yyyy_mm_dd = 2131755202;

    public static int ui_description = 2131755203;

    public static int ui_document_type = 2131755204;

    public static int ui_due_date_for_credit_yyyy_mm_dd = 2131755205;

    public static int ui_encrypted_backup = 2131755206;

    public static int ui_erase_demo = 2131755207;

    public static int ui_erase_this_demo_business = 2131755208;

    public static int ui_expenses = 2131755209;

    public static int ui_explore_a_fictional_demo_business = 2131755210;

    public static int ui_export_all_business_data_json = 2131755211;

    public static int ui_export_inventory_csv = 2131755212;

    public static int ui_exports_remain_available_after_subscription_expiry_exported_files =
        2131755213;

    public static int ui_find_customer = 2131755214;

    public static int ui_free_trial_30_days_3_day_grace = 2131755215;

    public static int ui_import_products_csv = 2131755216;

    public static int ui_large_button_mode = 2131755217;

    public static int ui_lock = 2131755218;

    public static int ui_low_stock_only = 2131755219;

    public static int ui_manage_your_business = 2131755220;

    public static int ui_new_sale = 2131755221;

    public static int ui_new_sale_2 = 2131755222;

    public static int ui_notes = 2131755223;

    public static int ui_ok = 2131755224;

    public static int ui_optional_pin_6_characters = 2131755225;

    public static int ui_owner_biometric_unlock_owner_only_device = 2131755226;

    public static int ui_owner_name = 2131755227;

    public static int ui_owner_permission_required = 2131755228;

    public static int ui_owner_permission_required_for_this_report = 2131755229;

    public static int ui_payee = 2131755230;

    public static int ui_payment = 2131755231;

    public static int ui_payment_method = 2131755232;

    public static int ui_period = 2131755233;

    public static int ui_phone_optional = 2131755234;

    public static int ui_photo_unavailable = 2131755235;

    public static int ui_pin_leave_empty_if_none_set = 2131755236;

    public static int ui_preferred_language_english_interface = 2131755237;

    public static int ui_preview_sample_invoice = 2131755292;

    public static int ui_print_receipt_copy = 2131755293;

    public static int ui_print_sample_receipt = 2131755294;

    public static int ui_privacy_business_and_customer_data_stay_in_private_device_storage =
        2131755238;

    public static int ui_products_stock = 2131755239;

    public static int ui_recent_debt_payments = 2131755240;

    public static int ui_recent_sales = 2131755241;

    public static int ui_record_payment = 2131755242;

    public static int ui_recurring_expense_label_only = 2131755243;

    public static int ui_remove = 2131755244;

    public static int ui_remove_logo = 2131755295;

    public static int ui_replace_and_restore = 2131755245;

    public static int ui_replace_local_business_data = 2131755246;

    public static int ui_report = 2131755247;

    public static int ui_reporting_currency = 2131755248;

    public static int ui_reports = 2131755249;

    public static int ui_reset_fictional_demo = 2131755250;

    public static int ui_restock_soon = 2131755251;

    public static int ui_review_sale = 2131755252;

    public static int ui_sales_history_documents = 2131755253;

    public static int ui_sales_history_receipts = 2131755254;

    public static int ui_sales_stock_and_your_debt_book_works_without_internet = 2131755255;

    public static int ui_save = 2131755256;

    public static int ui_save_branding = 2131755296;

    public static int ui_save_csv = 2131755257;

    public static int ui_save_encrypted_backup = 2131755258;

    public static int ui_save_expense = 2131755259;

    public static int ui_save_permissions = 2131755260;

    public static int ui_save_pro_forma_invoice = 2131755261;

    public static int ui_save_quotation_no_stock_change = 2131755262;

    public static int ui_scan_barcode = 2131755263;

    public static int ui_search_name_sku_barcode_or_category = 2131755264;

    public static int ui_search_products_or_enter_sku = 2131755265;

    public static int ui_second_payment_amount = 2131755266;

    public static int ui_second_payment_method = 2131755267;

    public static int ui_send_receipt_text = 2131755297;

    public static int ui_share_payment_reminder = 2131755268;

    public static int ui_share_pdf = 2131755269;

    public static int ui_share_statement = 2131755270;

    public static int ui_start_my_30_day_trial = 2131755271;

    public static int ui_stock_and_the_customer_s_debt_book_will_update_together_check_the =
        2131755272;

    public static int ui_stock_in_out_correction = 2131755273;

    public static int ui_store_the_passphrase_safely_separately_from_the_file_a_forgotten_ =
        2131755274;

    public static int ui_subscription_licence = 2131755275;

    public static int ui_this_advanced_report_requires_an_active_business_plan_your_full_d =
        2131755276;

    public static int ui_today_at_a_glance = 2131755277;

    public static int ui_track_inventory = 2131755278;

    public static int ui_unlock = 2131755279;

    public static int ui_unlock_with_biometrics = 2131755280;

    public static int ui_use_both_currencies = 2131755281;

    public static int ui_void_correct_sale = 2131755282;

    public static int ui_voiding_reverses_stock_and_credit_to_correct_a_sale_void_it_with_ =
        2131755283;

    public static int ui_welcome_back = 2131755284;

    public static int ui_your_basket = 2131755285;

    public static int ui_your_business_in_your_hands = 2131755286;

    public static int ui_your_data_stays_on_this_device_make_regular_encrypted_backups_thi =
        2131755287;

    public static int ui_your_exchange_rate = 2131755288;

    public static int ui_your_own_recorded_rate_not_an_official_rate = 2131755289;

    public static int ui_zig_for_1_usd_enter_your_rate = 2131755290;

    public static int ui_zimbiz_os = 2131755291;

    private string() {
    }
  }

  /**
   * Style resources generated from the app's resources.
   */
  public static final class style {
    public static int AppTheme = 2131820549;

    private style() {
    }
  }

  /**
   * XML resources generated from the app's resources.
   */
  public static final class xml {
    public static int data_extraction_rules = 2131951616;

    public static int file_paths = 2131951617;

    private xml() {
    }
  }
}
