/*
 * Runs the robot control screen. A drawer of device cards picks one of eight control pages, each a
 * fragment placed in layout_content, while a bound BLE service sends connection and sensor events
 * back through a Handler. onResume gives BLEManager the mHandler, and MsgCallBack turns its
 * message codes into toasts, icon animation, state flags and calls on whichever single listener
 * each page registered through the set*Interface methods. Once connected, four self-reposting
 * runnables post GET_ codes that the same handler turns into sensor check commands, and the
 * disconnect paths remove them. The chosen card is kept in preferences and restored by enterView
 * on each resume, and a separate Wi-Fi path shows camera video on pages 0, 1 and 7 when the
 * phone's Wi-Fi name contains CAMERA_WIFI_PREFIX.
 */
package com.Mellador.bit.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.Mellador.bit.application.MyApplication;
import com.Mellador.bit.connect.BLEManager;
import com.Mellador.bit.connect.BLEService;
import com.Mellador.bit.connect.ByteCommand;
import com.Mellador.bit.fragment.AlienbotFragment;
import com.Mellador.bit.fragment.NexbitAIFragment;
import com.Mellador.bit.fragment.NexbitFragment;
import com.Mellador.bit.fragment.QbitFragment;
import com.Mellador.bit.fragment.QdeeFragment;
import com.Mellador.bit.fragment.QtruckAIFragment;
import com.Mellador.bit.fragment.QtruckFragment;
import com.Mellador.bit.fragment.UHandbitFragment;
import com.Mellador.bit.interface_.BatteryInterface;
import com.Mellador.bit.interface_.ClickServoCenterInterface;
import com.Mellador.bit.interface_.ClickServoRgbInterface;
import com.Mellador.bit.interface_.ConnectStateInterface;
import com.Mellador.bit.interface_.DirectionControlInterface;
import com.Mellador.bit.interface_.DistanceInterface;
import com.Mellador.bit.interface_.RayLightInterface;
import com.Mellador.bit.interface_.TemperatureInterface;
import com.Mellador.bit.interface_.UHandbitReceiveInterface;
import com.Mellador.bit.util.BluetoothUtils;
import com.Mellador.bit.util.GetScreen;
import com.Mellador.bit.util.NoDoubleClickListener;
import com.Mellador.bit.util.PreferenceUtils;
import com.Mellador.bit.util.SendCommand;
import com.Mellador.bit.widget.ContactDialog;
import com.Mellador.bit.widget.PromptDialog;
import com.tellavan.wonderbit.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One onClick switch serves the menu, servo, RGB, card, drawer-tab and contact views registered in
 * setListener, plus any view routed through onClickBtn.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "MainActivity";

    // main UI / state
    FrameLayout mContentLayout;
    /**
     * Battery row in the title bar, visible only on page 5; message 28 writes its text and message
     * 6 clears it.
     */
    RelativeLayout ll_battery;
    LinearLayout llLeft;
    private ImageView contactBtn;
    private ImageView leftMenu;
    private ImageView leftMenu2;
    private ImageView leftServoCenter;
    private ImageView rightServo;
    private ImageView cameraBtn;
    private ImageView cameraBtnLeft;
    private ImageView rightLight;
    /**
     * The title logo, which viewChanged hides on the AI pages 1 and 7, where titleTv shows a text
     * name instead.
     */
    private ImageView centerLogo;
    private TextView titleTv;
    /**
     * rightBle sits in the title bar and rightBle2 is shown only while setTitleHidden(true) hides
     * that bar; both run the same connect or disconnect flow in setListener.
     */
    private ImageView rightBle;
    private ImageView rightBle2;
    private TextView tvContact;
    public LinearLayout llTitle;
    LinearLayout llContact;
    LinearLayout llHelp;
    LinearLayout llDevice;
    private TextView tvDevice;
    private TextView tvHelp;
    TextView tv_battery;
    /**
     * True for 2 seconds after a first back press while disconnected; a second press inside that
     * window ends the process.
     */
    private boolean backPressedOnce;


    DrawerLayout drawerLayout;

    /**
     * Transaction built and committed within the same method, by setTabSelection or by a
     * disconnect dialog, so a committed one is never added to later.
     */
    FragmentTransaction ft;
    private AlertDialog dialogLoad;

    /**
     * Set in initView; because it is static, it holds the framework FragmentManager of the most
     * recently created MainActivity.
     */
    static FragmentManager fragmentManager;

    private Handler mHandler;

    /**
     * Page number 0–7 of the connected device, in the same order that showDialogDevice and
     * setVersion use; -1 means no device is known and is set again on every disconnect path.
     */
    public static int deviceNum = -1;

    /**
     * Set to true each time message 33, the direction reply, arrives.
     */
    public static boolean isStopReceived;

    /**
     * Message 4 schedules at most this many reconnect attempts before it gives up with a failure
     * toast and resets connectTimes.
     */
    private static final int RETRY_TIMES = 3;
    /**
     * Name of the SharedPreferences file that holds the FIRST flag read by isFirstOpen.
     */
    private static final String FIRSTOPEN = "first_open";

    // bleManager
    public static BLEManager bleManager;

    // 循环 指令
    private static final int GET_BATTERY = 0xfd;// 253


    // ble connection state
    public static boolean isConnected;
    /**
     * Default adapter; mayRequestLocation reads isEnabled on it to decide whether to ask for
     * permissions at all.
     */
    public static BluetoothAdapter mBluetoothAdapter;
    /**
     * Reconnects scheduled by message 4 since the last give-up; set to 0 in onCreate and again
     * after the last retry fails.
     */
    private int connectTimes;

    // 获取超声波
    private static final int GET_ULTRASONIC = 0xfb; // 251
    // 获取温度
    private static final int GET_TEMPERATURE = 0xfa;   //250
    // 获取光线
    private static final int GET_LIGHT = 0xfc;        //252

    /**
     * Read by message 25, which formats it with a degree sign for the temperature listener.
     */
    public static int temperature; // 临时温度.
    /**
     * Read by message 27 and passed unchanged to the light listener.
     */
    public static int light; // 临时光线.

    /**
     * Index 0–7 of the page shown. It is saved under the cardChoosed preference key on every card
     * click or firmware-dialog confirm, and onResume reads it back with a default of 0.
     */
    public static int cardChoosed;
    /**
     * Volts as a float; message 28 shows it in tv_battery with a V suffix.
     */
    public static float battery;

    // 上次回调的距离
    private int distanceBack = 0;

    /**
     * Latest distance reading, compared by message 20 with distanceBack before anything is passed
     * on.
     */
    public static int curDistance;

    // device version number
    public static float versionNum;       // 固件版本

    /**
     * Flipped each time checkTimeCnt reaches 62 in message 24; check command 4 is sent only on the
     * tick that finds it false, so once in every two cycles.
     */
    private boolean checkBat = true;
    /**
     * Tick counter for message 24; it counts up to 62 and is then reset to 0.
     */
    private int checkTimeCnt = 0;

    /**
     * Link text that initView fills with a clickable, colored span.
     */
    TextView webAdress;
    /**
     * Shown only when the locale tag is zh-Hans-CN or zh-CN, as decided in initView.
     */
    TextView scanCode;

    // card View set
    ImageView ivLlDevice, ivBigCard;
    ScrollView scrollView;
    LinearLayout llRightInformation;
    LinearLayout rlContact;
    TextView appVersion, romVersion;
    TextView tvBigCard;

    /**
     * Device cards in the drawer list; viewChanged hides the card of the page now shown.
     */
    CardView cardQtruck, cardQtruckAI, cardAlienbot, cardUHandbit, cardQbit, cardViewShow, cardQdee, cardNexbit, cardNexbitAI;

    /**
     * One field per page. After hideFragment, only the page selected last is non-null, and
     * isCameraPageReady, setCameraVideoShow and viewChanged test these fields to find the live
     * page.
     */
    QtruckFragment qtruckFragment;
    QtruckAIFragment qtruckAIFragment;
    AlienbotFragment alienbotFragment;
    UHandbitFragment uHandbitFragment;
    QbitFragment qbitFragment;
    QdeeFragment qdeeFragment;
    NexbitFragment nexbitFragment;
    NexbitAIFragment nexbitAIFragment;
    /** The pages the last hideFragment hid; the next one removes them. */
    private final List<Fragment> hiddenFragments = new ArrayList<>();

    /**
     * Timer used by SetTimerTask50ms and cancelled in onDestroy; once cancelled it cannot be
     * scheduled again.
     */
    Timer timer = new Timer();    //定时器
    /**
     * Request code shared by ensureWifiNamePermission and onRequestPermissionsResult; any other
     * code, such as the 1 used by mayRequestLocation, is ignored there.
     */
    private final static int REQUEST_WIFI_NAME_PERMISSION = 1002;

    /**
     * Matched with contains, so the prefix may sit anywhere in the Wi-Fi name once its quotes are
     * stripped.
     */
    private static final String CAMERA_WIFI_PREFIX = "HW_ESP32";

    /**
     * Set when a camera click had to ask for Wi-Fi permissions; onRequestPermissionsResult clears
     * it and repeats the click only if every permission was granted.
     */
    private boolean pendingCameraOpenAfterWifiPermission;
    /**
     * Set when the user leaves for Wi-Fi settings from the tip dialog; the next onResume clears it
     * and switches the video on, without toggling, if the network now matches.
     */
    private boolean pendingCameraOpenAfterWifiSettings;
    /**
     * Whether camera video should be on. onResume applies it again to the current page, and
     * viewChanged clears it when the new page cannot show video.
     */
    private boolean showCameraVideo;

    /**
     * ble 服务定义
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        // Runs once the binding started in onCreate completes; the service is taken from its
        // binder and handed to the BLEManager singleton through init.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Bound to BLEService, cast the IBinder and get the service instance
            BLEService.BLEBinder binder = (BLEService.BLEBinder) service;
            BLEService mService = binder.getService();
            BLEManager.getInstance().init(mService);
        }

        // Called by the system when the bound service is lost unexpectedly, not when unbindService
        // runs; the manager singleton is then torn down.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            BLEManager.getInstance().destroy();
        }
    };

    /**
     * Each set*Interface method stores exactly one listener of its kind. A later call replaces the
     * earlier one, and null stops delivery because every use is null-checked.
     */
    public void setDirectionControlInterface(DirectionControlInterface directionControlInterface) {
        this.directionControlInterface = directionControlInterface;
    }

    public void setDistanceInterface(DistanceInterface distanceInterface) {
        this.distanceInterface = distanceInterface;
    }

    public void setRayLightInterface(RayLightInterface rayLightInterface) {
        this.rayLightInterface = rayLightInterface;
    }

    public void setBatteryInterface(BatteryInterface batteryInterface) {
        this.batteryInterface = batteryInterface;
    }

    public void setTemperatureInterface(TemperatureInterface temperatureInterface) {
        this.temperatureInterface = temperatureInterface;
    }

    public void setClickServoRgbInterface(ClickServoRgbInterface clickServoRgbInterface) {
        this.clickServoRgbInterface = clickServoRgbInterface;
    }

    public void setClickServoCenterInterface(ClickServoCenterInterface clickServoCenterInterface) {
        this.clickServoCenterInterface = clickServoCenterInterface;
    }

    public void setConnectStateInterface(ConnectStateInterface connectStateInterface) {
        this.connectStateInterface = connectStateInterface;
    }

    public void setUHandbitReceiveInterface(UHandbitReceiveInterface uHandbitReceiveInterface) {
        this.uHandbitReceiveInterface = uHandbitReceiveInterface;
    }

    DirectionControlInterface directionControlInterface;
    DistanceInterface distanceInterface;
    RayLightInterface rayLightInterface;
    BatteryInterface batteryInterface;
    TemperatureInterface temperatureInterface;
    ClickServoRgbInterface clickServoRgbInterface;
    ClickServoCenterInterface clickServoCenterInterface;
    ConnectStateInterface connectStateInterface;
    UHandbitReceiveInterface uHandbitReceiveInterface;


    /**
     * Order matters here. The no-title feature and fullscreen flag must be set before
     * setContentView, and initView must fill the view fields before setLeftMenuWidth and
     * setListener use them. The service is both started and bound, so it keeps running after
     * onDestroy unbinds until onBackPressed stops it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        MyApplication.getInstance().addActivity(this);

        // BLE events and poll ticks all arrive on this handler, which was created on the main
        // thread, so MsgCallBack may touch views directly.
        mHandler = new Handler(new MsgCallBack());

        if (!BluetoothUtils.isSupport(BluetoothAdapter.getDefaultAdapter())) {
            Toast toast = Toast.makeText(this, null, Toast.LENGTH_SHORT);
            toast.setText("Bluetooth is not available");
            toast.show();
            // finish() only marks the activity to close; the rest of onCreate still runs in this
            // call.
            finish();
        }

        initView();
        setLeftMenuWidth();
        setListener();

        Intent serviceIntent = new Intent(this, BLEService.class);
        startService(serviceIntent);
        bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
        // Paired with unregister in onDestroy.
        BLEManager.getInstance().register(this);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        connectTimes = 0;
    }


    /**
     * Reads and clears the FIRST flag in one call, so only the first call with a fresh preference
     * file returns true. commit writes synchronously, so the next resume already reads false.
     */
    private boolean isFirstOpen() {
        SharedPreferences preferences = getSharedPreferences(FIRSTOPEN, Context.MODE_PRIVATE);
        boolean isFirst = preferences.getBoolean("FIRST", true);
        if (isFirst) {
            preferences.edit().putBoolean("FIRST", false).commit();
        }
        return isFirst;
    }

    /**
     * -1 is the first-launch case: it shows the Qtruck page with the drawer open and does not call
     * setTitleHidden. Only page 3 hides the title bar, and only page 5 shows the battery row.
     */
    private void enterView(int cardChoosed) {
        // Each case repeats what the matching card click does, without saving the preference or
        // showing the firmware dialog; a value outside -1 to 7 leaves the screen unchanged.
        switch (cardChoosed) {
            // rightServo and rightLight keep whatever visibility they had before.
            case -1:
                viewChanged(0);
                centerLogo.setImageResource(R.drawable.logo_qtruck);
                leftServoCenter.setVisibility(View.VISIBLE);
                ll_battery.setVisibility(View.GONE);
                drawerLayout.openDrawer(llLeft);
                setTabSelection(0);
                break;
            case 0: //qTruck
                viewChanged(0);
                centerLogo.setImageResource(R.drawable.logo_qtruck);
                leftServoCenter.setVisibility(View.VISIBLE);
                rightServo.setVisibility(View.VISIBLE);
                rightLight.setVisibility(View.VISIBLE);
                ll_battery.setVisibility(View.GONE);
                if (drawerLayout.isDrawerOpen(llLeft)) drawerLayout.closeDrawer(llLeft);
                setTabSelection(0);
                setTitleHidden(false);
                break;
            case 1:
                viewChanged(1);
                centerLogo.setImageResource(R.drawable.logo_qtruck);
                leftServoCenter.setVisibility(View.GONE);
                rightServo.setVisibility(View.GONE);
                rightLight.setVisibility(View.GONE);
                ll_battery.setVisibility(View.GONE);
                if (drawerLayout.isDrawerOpen(llLeft)) drawerLayout.closeDrawer(llLeft);
                setTabSelection(1);
                setTitleHidden(false);
                break;
            case 2:
                viewChanged(2);
                centerLogo.setImageResource(R.drawable.logo_alienbot);
                leftServoCenter.setVisibility(View.GONE);
                rightServo.setVisibility(View.GONE);
                rightLight.setVisibility(View.GONE);
                ll_battery.setVisibility(View.GONE);
                if (drawerLayout.isDrawerOpen(llLeft)) drawerLayout.closeDrawer(llLeft);
                setTabSelection(2);
                setTitleHidden(false);
                break;
            case 3:
                viewChanged(3);
                centerLogo.setImageResource(R.drawable.logo_uhand);
                leftServoCenter.setVisibility(View.GONE);
                rightServo.setVisibility(View.GONE);
                rightLight.setVisibility(View.GONE);
                ll_battery.setVisibility(View.GONE);
                if (drawerLayout.isDrawerOpen(llLeft)) drawerLayout.closeDrawer(llLeft);
                setTabSelection(3);
                setTitleHidden(true);
                break;
            case 4:
                viewChanged(4);
                centerLogo.setImageResource(R.drawable.logo_qbit);
                leftServoCenter.setVisibility(View.GONE);
                rightServo.setVisibility(View.GONE);
                rightLight.setVisibility(View.GONE);
                ll_battery.setVisibility(View.GONE);
                if (drawerLayout.isDrawerOpen(llLeft)) drawerLayout.closeDrawer(llLeft);
                setTabSelection(4);
                setTitleHidden(false);
                break;
            case 5:
                viewChanged(5);

                centerLogo.setImageResource(R.drawable.logo_qdee);
                leftServoCenter.setVisibility(View.GONE);
                rightServo.setVisibility(View.GONE);
                rightLight.setVisibility(View.GONE);
                ll_battery.setVisibility(View.VISIBLE);

                if (drawerLayout.isDrawerOpen(llLeft)) drawerLayout.closeDrawer(llLeft);
                setTabSelection(5);
                setTitleHidden(false);
                break;
            case 6:
                viewChanged(6);

                centerLogo.setImageResource(R.drawable.logo_nexbit);
                leftServoCenter.setVisibility(View.GONE);
                rightServo.setVisibility(View.GONE);
                rightLight.setVisibility(View.GONE);
                ll_battery.setVisibility(View.GONE);

                if (drawerLayout.isDrawerOpen(llLeft)) drawerLayout.closeDrawer(llLeft);
                setTabSelection(6);
                setTitleHidden(false);
                break;
            case 7:
                viewChanged(7);
                centerLogo.setImageResource(R.drawable.logo_nexbit);
                leftServoCenter.setVisibility(View.GONE);
                rightServo.setVisibility(View.GONE);
                rightLight.setVisibility(View.GONE);
                ll_battery.setVisibility(View.GONE);

                if (drawerLayout.isDrawerOpen(llLeft)) drawerLayout.closeDrawer(llLeft);
                setTabSelection(7);
                setTitleHidden(false);
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume: ");
        bleManager = BLEManager.getInstance();
        isConnected = bleManager.isConnected();

        if (connectStateInterface != null) {
            connectStateInterface.connect(isConnected);
        }

        bleManager.setHandler(mHandler);
        // 设置 蓝牙 图标.
        setBluetoothAnima(isConnected);

        // Falls back to page 0 when nothing was saved yet.
        cardChoosed = PreferenceUtils.getPrefInt(this, "cardChoosed", 0);

        // isFirstOpen changes the stored flag, so it is called exactly once per resume. On the
        // very first launch, the drawer opens over the Qtruck page instead of going to a saved
        // card.
        if (!isFirstOpen()) {
            Log.e(TAG, "onResume: firstOpen----");
            if (isConnected) {
                // These are the same first delays as when message 3 arrives. The runnables keep
                // re-posting themselves until removeCallbacks is called on the disconnect paths,
                // or onDestroy clears the handler.
                mHandler.postDelayed(runnableUltrasonic, 300);
                mHandler.postDelayed(runnableTemperature, 5000);

                mHandler.postDelayed(runnableLight, 2000);
                mHandler.postDelayed(runnableBattery, 5000);

                Log.e(TAG, "onResume: isConnected*******");
                enterView(cardChoosed);
            } else {
                Log.e(TAG, "onResume: ++++++++++");
                enterView(cardChoosed);
            }
        } else {
            enterView(-1);
        }

        // Returning from Wi-Fi settings consumes the flag whether or not a camera page is ready,
        // and forces the video on if the network matches; otherwise, a video that was on is
        // applied again to the current page.
        if (pendingCameraOpenAfterWifiSettings) {
            pendingCameraOpenAfterWifiSettings = false;
            if (isCameraPageReady()) {
                showCameraIfConnectedToEsp32(false);
            }
        } else if (showCameraVideo && isCameraPageReady()) {
            setCameraVideoShow(true);
        }

    }

    /**
     * 初始化视图
     *
     * @return void
     */
    private void initView() {
        // The static fragmentManager comes from getFragmentManager, so every page transaction in
        // this class uses the framework FragmentManager, not the support one.
        fragmentManager = getFragmentManager();
        mContentLayout = findViewById(R.id.layout_content);
        llLeft = findViewById(R.id.ll_left);


        leftMenu = findViewById(R.id.left_button);
        leftMenu2 = findViewById(R.id.iv_menu2);

        leftServoCenter = findViewById(R.id.servo_center);
        centerLogo = findViewById(R.id.logo_img);
        titleTv = findViewById(R.id.title_tv);
        rightServo = findViewById(R.id.servo_button);
        cameraBtn = findViewById(R.id.camera_button);
        cameraBtnLeft = findViewById(R.id.camera_button_left);
        rightLight = findViewById(R.id.rgb_button);
        rightBle = findViewById(R.id.right_button);
        rightBle2 = findViewById(R.id.iv_ble);

        llTitle = findViewById(R.id.base_title);

        drawerLayout = findViewById(R.id.drawer_layout);

        ivLlDevice = findViewById(R.id.iv_ll_device);
        ivBigCard = findViewById(R.id.iv_cardview_big);
        tvBigCard = findViewById(R.id.tv_cardview_big);

        cardQtruck = findViewById(R.id.cardview_qtruck);
        cardQtruckAI = findViewById(R.id.cardview_qtruckai);
        cardAlienbot = findViewById(R.id.cardview_alienbot);
        cardUHandbit = findViewById(R.id.cardview_uhandbit);
        cardQbit = findViewById(R.id.cardview_qbit);
        cardViewShow = findViewById(R.id.cardview_show);
        cardQdee = findViewById(R.id.cardview_qdee);
        cardNexbit = findViewById(R.id.cardview_nexbit);
        cardNexbitAI = findViewById(R.id.cardview_nexbitai);


        llDevice = findViewById(R.id.ll_device);
        llHelp = findViewById(R.id.ll_help);
        llContact = findViewById(R.id.ll_contact);
        scrollView = findViewById(R.id.scrollview);
        llRightInformation = findViewById(R.id.ll_right_information);
        rlContact = findViewById(R.id.rl_contact);
        appVersion = findViewById(R.id.app_version);
        romVersion = findViewById(R.id.rom_version);
        tvDevice = findViewById(R.id.tvDevice);
        tvHelp = findViewById(R.id.tvHelp);
        tvContact = findViewById(R.id.tv_contact);
        tv_battery = findViewById(R.id.tv_battery);
        ll_battery = findViewById(R.id.ll_battery);

        contactBtn = findViewById(R.id.contact_button);
        webAdress = findViewById(R.id.www);

        SpannableString spannableString = new SpannableString("www.vendor.example");
        URLSpan urlSpan = new URLSpan("https://www.vendor.example");
        // Both spans end at the length of the text the view got from the layout, read before
        // setText replaces it.
        spannableString.setSpan(urlSpan, 0, webAdress.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.background_orange));
        spannableString.setSpan(foregroundColorSpan, 0, webAdress.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        webAdress.setText(spannableString);
        // LinkMovementMethod makes the URLSpan respond to taps; without it, the text would only
        // look like a link.
        webAdress.setMovementMethod(LinkMovementMethod.getInstance());

        scanCode = findViewById(R.id.scan_code);
        Locale locale;
        // getLocales exists from API 24; older versions fall back to the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = getResources().getConfiguration().locale;
        }
        String countryRegion = locale.toLanguageTag();
        // toLanguageTag yields zh-Hans-CN when a script is set and zh-CN when it is not. Only
        // these two tags show the scan-code view, so zh-TW or zh-Hant-TW, for example, hide it.
        if (countryRegion.equals("zh-Hans-CN") || countryRegion.equals("zh-CN")) { //中文
            scanCode.setVisibility(View.VISIBLE);
        } else { //非中文
            scanCode.setVisibility(View.GONE);
        }

    }


    // 设置左侧菜单按钮的显示与隐藏
    public void setleftMenu(final boolean left) {
        // runOnUiThread lets callers on any thread change leftMenu's visibility.
        runOnUiThread(new Runnable() {
            public void run() {
                Log.d("niubility", "走了 ： " + left);

                if (left == true) {
                    leftMenu.setVisibility(View.VISIBLE);// 可见
                } else if (left == false) {
                    leftMenu.setVisibility(View.GONE);  // 不可见，  不占用空间， invisibility， 不可见，依然占用空间
                }
                Log.d("niubility", "走了 ? ： " + leftMenu.getVisibility());

            }
        });

    }


    /**
     * Sizes the drawer from the screen's aspect ratio. In landscape it takes 2/3 of the width up
     * to a ratio of 1.50, 3/4 below 1.78 and 4/5 above that; in portrait it takes 9/10 below 0.7
     * and 2/3 otherwise. For example, 1920x1080 gives 1.777, so 1920*3/4 = 1440 px, and 2340x1080
     * gives about 2.17, so 2340*4/5 = 1872 px. The height always equals the screen height.
     */
    private void setLeftMenuWidth() {
        Log.e(TAG, "屏幕宽/高(px)：" + new GetScreen(this).getScreenWidth() + "/" + new GetScreen(this).getScreenHeight());
        ViewGroup.LayoutParams params = llLeft.getLayoutParams();

        // Both sizes are cast to float first; with int division, 1920/1080 would become 1 and pick
        // the wrong branch.
        float widHei = (float) new GetScreen(this).getScreenWidth() / (float) new GetScreen(this).getScreenHeight();
        Log.e(TAG, "widHei:" + widHei);

        if (isLandscape()) {
            if (widHei <= 1.50) {
                // Multiplying before the integer division keeps the width exact: 1920*2 is 3840,
                // and 3840/3 is 1280.
                params.width = (new GetScreen(MainActivity.this).getScreenWidth() * 2 / 3);
            } else if (widHei > 1.50 && widHei < 1.78) {
                params.width = (new GetScreen(MainActivity.this).getScreenWidth() * 3 / 4);
            } else {
                params.width = (new GetScreen(MainActivity.this).getScreenWidth() * 4 / 5);
            }

        } else if (!isLandscape()) {
            if (widHei < 0.7d) {
                params.width = (new GetScreen(MainActivity.this).getScreenWidth() * 9 / 10);
            } else {
                params.width = (new GetScreen(MainActivity.this).getScreenWidth() * 2 / 3);
            }

        }

        params.height = (new GetScreen(MainActivity.this).getScreenHeight());
        llLeft.setLayoutParams(params);

    }


    /**
     * Any orientation other than landscape, including an undefined one, counts as portrait.
     */
    public boolean isLandscape() {

        Configuration mConfiguration = this.getResources().getConfiguration(); //获取设置的配置信息

        int ori = mConfiguration.orientation; //获取屏幕方向

        if (ori == Configuration.ORIENTATION_LANDSCAPE) {

            return true;
        } else if (ori == Configuration.ORIENTATION_PORTRAIT) {

            //竖屏

            return false;
        }

        return false;

    }


    /**
     * The drawer starts locked closed, so a swipe cannot open it; only onLeftMenuBtn and
     * enterView(-1) open it. The listener unlocks it while open so the user can swipe it shut,
     * then locks it again once it closes.
     */
    private void setListener() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Moves and shrinks the content (child 0) along with the drawer. At a slide offset
                // of 0.5 on a 1440 px drawer, the content shifts 720 px and scales to 0.95; fully
                // open, it shifts the whole drawer width at a scale of 0.9.
                View mContent = drawerLayout.getChildAt(0);
                final int offset = (int) (drawerView.getWidth() * slideOffset);
                mContent.setTranslationX(offset);
                final float scale = 1 - slideOffset * 0.1f;
                mContent.setScaleX(scale);
                mContent.setScaleY(scale);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                // The version texts are rebuilt on each open, because versionNum and deviceNum
                // change with the connection.
                setVersion(); // 显示当前的版本状态.
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                Log.e(TAG, "onDrawerClosed: -----------------");
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
        leftMenu.setOnClickListener(this);
        leftMenu2.setOnClickListener(this);
        leftServoCenter.setOnClickListener(this);
        rightServo.setOnClickListener(this);
        rightLight.setOnClickListener(this);
        cardViewShow.setOnClickListener(this);
        cardQtruck.setOnClickListener(this);
        cardQtruckAI.setOnClickListener(this);
        cardAlienbot.setOnClickListener(this);
        cardUHandbit.setOnClickListener(this);
        cardQbit.setOnClickListener(this);
        cardQdee.setOnClickListener(this);
        cardNexbit.setOnClickListener(this);
        cardNexbitAI.setOnClickListener(this);
        llDevice.setOnClickListener(this);
        llHelp.setOnClickListener(this);
        llContact.setOnClickListener(this);
        contactBtn.setOnClickListener(this);

        // NoDoubleClickListener filters repeated taps before this runs. When connected, the user
        // confirms a disconnect; otherwise permissions are checked and Bluetooth enabling is
        // requested with request code 0, which onActivityResult handles.
        rightBle.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View view) {
                if (isConnected) {
                    PromptDialog.create(MainActivity.this, getFragmentManager(),
                            getString(R.string.disconnect_tips_title), getString(R.string.disconnect_tips_connect), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (DialogInterface.BUTTON_POSITIVE == which) {
                                        // Local state is cleared here at once, and each page
                                        // listener gets zero or empty values so its display stops
                                        // showing old readings.
                                        bleManager.stop();
                                        BluetoothActivity.connectBluetoothAuto = false;
                                        versionNum = 0;
                                        isConnected = false;
                                        deviceNum = -1;
                                        if (connectStateInterface != null) {
                                            connectStateInterface.connect(isConnected);
                                        }
                                        if (rayLightInterface != null) {
                                            rayLightInterface.rayLight(0);
                                        }
                                        if (batteryInterface != null) {
                                            batteryInterface.battery(0);
                                        }
                                        if (temperatureInterface != null) {
                                            temperatureInterface.temperature("");
                                        }
                                        if (distanceInterface != null) {
                                            distanceInterface.distance(0);
                                        }

                                        mHandler.removeCallbacks(runnableUltrasonic);
                                        mHandler.removeCallbacks(runnableTemperature);

                                        mHandler.removeCallbacks(runnableLight);
                                        mHandler.removeCallbacks(runnableBattery);

                                        // The page is hidden in a new transaction, since ft was committed already;
                                        // hideFragment also nulls the fields.
                                        ft = fragmentManager.beginTransaction();
                                        hideFragment(ft);
                                        ft.commit();


                                        // The content area stays empty until BluetoothActivity
                                        // returns and onResume calls enterView for the saved page.
                                        startActivity(new Intent(getBaseContext(), BluetoothActivity.class));
                                    }
                                }
                            });
                } else {
                    // mayRequestLocation returns true when the adapter is off, so the enable
                    // request always goes out then; with the adapter on, it goes out only if every
                    // listed permission was already granted when checked.
                    if (mayRequestLocation()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 0);
                    }
                }
            }
        });

        // Same flow as rightBle; this icon is the one visible while setTitleHidden(true) hides the
        // title bar.
        rightBle2.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View view) {
                if (isConnected) {
                    PromptDialog.create(MainActivity.this, getFragmentManager(),
                            getString(R.string.disconnect_tips_title), getString(R.string.disconnect_tips_connect), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (DialogInterface.BUTTON_POSITIVE == which) {
                                        bleManager.stop();
                                        BluetoothActivity.connectBluetoothAuto = false;
                                        versionNum = 0;
                                        isConnected = false;
                                        deviceNum = -1;
                                        if (connectStateInterface != null) {
                                            connectStateInterface.connect(isConnected);
                                        }
                                        if (rayLightInterface != null) {
                                            rayLightInterface.rayLight(0);
                                        }
                                        if (temperatureInterface != null) {
                                            temperatureInterface.temperature("");
                                        }
                                        if (batteryInterface != null) {
                                            batteryInterface.battery(0);
                                        }
                                        if (distanceInterface != null) {
                                            distanceInterface.distance(0);
                                        }

                                        mHandler.removeCallbacks(runnableUltrasonic);
                                        mHandler.removeCallbacks(runnableTemperature);

                                        mHandler.removeCallbacks(runnableLight);
                                        mHandler.removeCallbacks(runnableBattery);

                                        // The page is hidden in a new transaction, since ft was committed already;
                                        // hideFragment also nulls the fields.
                                        ft = fragmentManager.beginTransaction();
                                        hideFragment(ft);
                                        ft.commit();


                                        startActivity(new Intent(getBaseContext(), BluetoothActivity.class));
                                    }
                                }
                            });
                } else {
                    if (mayRequestLocation()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 0);
                    }
                }
            }
        });
    }

    /**
     * Builds the app version line from the package info, falling back to 1.0 if the package lookup
     * throws, then builds the firmware line from versionNum and deviceNum.
     */
    public void setVersion() {
        String versionName;
        PackageManager pm = getPackageManager();
        try {
            versionName = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "1.0";
        }

        // For example, a versionName of 2.3 yields the app_version text followed by V2.3.
        versionName = getString(R.string.app_version) + "V" + versionName;
        appVersion.setText(versionName);

        String romVer;

        // Example: versionNum 1.2 with deviceNum 5 gives the rom_version text followed by
        // V1.2(Qdee). A deviceNum outside 0–7 adds no suffix.
        if (versionNum == 0) {
            romVer = getString(R.string.rom_version) + getString(R.string.undefine);
        } else {
            romVer = getString(R.string.rom_version) + "V" + String.valueOf(versionNum);

            if (deviceNum == 0) {
                romVer = romVer + "(Qtruck)";
            } else if (deviceNum == 1) {
                romVer = romVer + "(QtruckAI)";
            } else if (deviceNum == 2) {
                romVer = romVer + "(Alienbot)";
            } else if (deviceNum == 3) {
                romVer = romVer + "(uHandbit)";
            } else if (deviceNum == 4) {
                romVer = romVer + "(Qbit)";
            } else if (deviceNum == 5) {
                romVer = romVer + "(Qdee)";
            } else if (deviceNum == 6) {
                romVer = romVer + "(Nexbit)";
            } else if (deviceNum == 7) {
                romVer = romVer + "(NexbitAI)";
            }

        }

        romVersion.setText(romVer);
    }


    /**
     * Public forwarder, so a click delivered from outside the registrations in setListener runs
     * through the same switch.
     */
    public void onClickBtn(View view) {
        onClick(view);
    }

    @Override
    public void onClick(View v) {
        // The page cards all follow one pattern: save cardChoosed, update the header and drawer
        // with viewChanged, swap the fragment with setTabSelection, then offer the firmware dialog
        // for the connected device.
        switch (v.getId()) {

            case R.id.iv_menu2:
            case R.id.left_button: {
                /**
                 * 左边菜单栏
                 */
                onLeftMenuBtn(leftMenu);
                break;
            }
            // Both camera buttons share one handler; viewChanged shows only the one that fits the
            // page.
            case R.id.camera_button:
            case R.id.camera_button_left: {
                handleCameraOpenClick();
                break;
            }

            // The servo and RGB buttons act as a two-way tab: the pressed one gets its selected
            // image, the other its plain one, and the page listener gets 0 for servo or 1 for RGB.
            case R.id.servo_button: {
                Log.e(TAG, "onClick: 点击舵机按钮");
                rightServo.setImageResource(R.drawable.servo_s);
                rightLight.setImageResource(R.drawable.light);

                if (clickServoRgbInterface != null) {
                    Log.e(TAG, "onClick: 点击舵机按钮111");

                    clickServoRgbInterface.clickEvent(0);
                }
                break;
            }

            case R.id.rgb_button: {
                Log.e(TAG, "onClick: 点击rgb按钮");

                rightServo.setImageResource(R.drawable.servo);
                rightLight.setImageResource(R.drawable.light_s);

                if (clickServoRgbInterface != null) {
                    Log.e(TAG, "onClick: 点击rgb按钮222");

                    clickServoRgbInterface.clickEvent(1);
                }
                break;
            }
            case R.id.servo_center:

                if (clickServoCenterInterface != null) {
                    clickServoCenterInterface.clickServoCenter();

                }
                break;

            // Tapping the large current-device card only closes the drawer.
            case R.id.cardview_show: {
                if (drawerLayout.isDrawerOpen(llLeft)) drawerLayout.closeDrawer(llLeft);
                break;
            }

            case R.id.cardview_qtruck: //qTruck button
                Log.e(TAG, "onClick: 点击了qtruck");

                cardChoosed = 0;
                PreferenceUtils.setPrefInt(this, "cardChoosed", cardChoosed);

                viewChanged(cardChoosed);
                centerLogo.setImageResource(R.drawable.logo_qtruck);
                leftServoCenter.setVisibility(View.VISIBLE);
                rightServo.setVisibility(View.VISIBLE);
                rightLight.setVisibility(View.VISIBLE);

                ll_battery.setVisibility(View.GONE);

                if (drawerLayout.isDrawerOpen(llLeft)) drawerLayout.closeDrawer(llLeft);
                setTabSelection(cardChoosed);
                // A deviceNum of -1 means nothing is connected, so no dialog appears.
                showDialogDevice(deviceNum);

                break;
            case R.id.cardview_qtruckai:
                Log.e(TAG, "onClick: 点击了gogobit");

                cardChoosed = 1;
                PreferenceUtils.setPrefInt(this, "cardChoosed", cardChoosed);
                viewChanged(cardChoosed);
                centerLogo.setImageResource(R.drawable.logo_qtruck);
                leftServoCenter.setVisibility(View.GONE);
                rightServo.setVisibility(View.GONE);
                rightLight.setVisibility(View.GONE);

                ll_battery.setVisibility(View.GONE);

                if (drawerLayout.isDrawerOpen(llLeft)) drawerLayout.closeDrawer(llLeft);
                setTabSelection(cardChoosed);
                showDialogDevice(deviceNum);
                break;
            case R.id.cardview_alienbot: //
                Log.e(TAG, "onClick: 点击了alienbot");
                cardChoosed = 2;
                PreferenceUtils.setPrefInt(this, "cardChoosed", cardChoosed);

                viewChanged(cardChoosed);
                centerLogo.setImageResource(R.drawable.logo_alienbot);
                leftServoCenter.setVisibility(View.GONE);
                rightServo.setVisibility(View.GONE);
                rightLight.setVisibility(View.GONE);

                ll_battery.setVisibility(View.GONE);

                if (drawerLayout.isDrawerOpen(llLeft)) drawerLayout.closeDrawer(llLeft);
                setTabSelection(cardChoosed);
                showDialogDevice(deviceNum);
                break;
            case R.id.cardview_uhandbit: //
                Log.e(TAG, "onClick: 点击了uHand:bit");
                cardChoosed = 3;
                PreferenceUtils.setPrefInt(this, "cardChoosed", cardChoosed);

                viewChanged(cardChoosed);

                centerLogo.setImageResource(R.drawable.logo_uhand);
                leftServoCenter.setVisibility(View.GONE);
                rightServo.setVisibility(View.GONE);
                rightLight.setVisibility(View.GONE);

                ll_battery.setVisibility(View.GONE);

                if (drawerLayout.isDrawerOpen(llLeft)) drawerLayout.closeDrawer(llLeft);
                setTabSelection(3);
                showDialogDevice(deviceNum);

                setBluetoothAnima(isConnected);
                break;
            case R.id.cardview_qbit: //
                Log.e(TAG, "onClick: 点击了qbit");
                cardChoosed = 4;
                PreferenceUtils.setPrefInt(this, "cardChoosed", cardChoosed);

                viewChanged(cardChoosed);

                centerLogo.setImageResource(R.drawable.logo_qbit);
                leftServoCenter.setVisibility(View.GONE);
                rightServo.setVisibility(View.GONE);
                rightLight.setVisibility(View.GONE);

                ll_battery.setVisibility(View.GONE);

                if (drawerLayout.isDrawerOpen(llLeft)) drawerLayout.closeDrawer(llLeft);
                setTabSelection(4);
                showDialogDevice(deviceNum);
                break;
            case R.id.cardview_qdee:
                Log.e(TAG, "onClick: 点击了 qdee");
                cardChoosed = 5;
                PreferenceUtils.setPrefInt(this, "cardChoosed", cardChoosed);

                viewChanged(cardChoosed);
                centerLogo.setImageResource(R.drawable.logo_qdee);
                leftServoCenter.setVisibility(View.GONE);
                rightServo.setVisibility(View.GONE);
                rightLight.setVisibility(View.GONE);

                ll_battery.setVisibility(View.VISIBLE);

                if (drawerLayout.isDrawerOpen(llLeft)) drawerLayout.closeDrawer(llLeft);
                setTabSelection(cardChoosed);
                showDialogDevice(deviceNum);
                break;
            case R.id.cardview_nexbit:
                Log.e(TAG, "onClick: 点击了nexbit");
                cardChoosed = 6;
                PreferenceUtils.setPrefInt(this, "cardChoosed", cardChoosed);

                viewChanged(cardChoosed);
                centerLogo.setImageResource(R.drawable.logo_nexbit);
                leftServoCenter.setVisibility(View.GONE);
                rightServo.setVisibility(View.GONE);
                rightLight.setVisibility(View.GONE);

                ll_battery.setVisibility(View.GONE);

                if (drawerLayout.isDrawerOpen(llLeft)) drawerLayout.closeDrawer(llLeft);
                setTabSelection(cardChoosed);
                showDialogDevice(deviceNum);
                break;
            case R.id.cardview_nexbitai:
                cardChoosed = 7;
                PreferenceUtils.setPrefInt(this, "cardChoosed", cardChoosed);

                viewChanged(cardChoosed);
                centerLogo.setImageResource(R.drawable.logo_nexbit);
                leftServoCenter.setVisibility(View.GONE);
                rightServo.setVisibility(View.GONE);
                rightLight.setVisibility(View.GONE);

                ll_battery.setVisibility(View.GONE);

                if (drawerLayout.isDrawerOpen(llLeft)) drawerLayout.closeDrawer(llLeft);
                setTabSelection(cardChoosed);
                showDialogDevice(deviceNum);
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;

            // The three drawer tabs choose which one of scrollView, llRightInformation and
            // rlContact is visible, and color the active tab's label orange and the others black.
            case R.id.ll_device:
                scrollView.setVisibility(View.VISIBLE);
                llRightInformation.setVisibility(View.GONE);
                rlContact.setVisibility(View.GONE);
                tvDevice.setTextColor(getResources().getColor(R.color.background_orange));
                tvHelp.setTextColor(Color.BLACK);
                tvContact.setTextColor(Color.BLACK);
                break;
            case R.id.ll_help:

                // Also refreshed here, not only when the drawer opens, so a version that changed
                // while the drawer stayed open is shown.
                setVersion();

                scrollView.setVisibility(View.GONE);
                llRightInformation.setVisibility(View.VISIBLE);
                rlContact.setVisibility(View.GONE);
                tvHelp.setTextColor(getResources().getColor(R.color.background_orange));
                tvDevice.setTextColor(Color.BLACK);
                tvContact.setTextColor(Color.BLACK);
                break;
            case R.id.ll_contact:
                scrollView.setVisibility(View.GONE);
                llRightInformation.setVisibility(View.GONE);
                rlContact.setVisibility(View.VISIBLE);
                tvDevice.setTextColor(Color.BLACK);
                tvHelp.setTextColor(Color.BLACK);
                tvContact.setTextColor(getResources().getColor(R.color.background_orange));
                break;
            default:
                break;
        }
    }

    /**
     * Chooses the dialog text from the connected device number, whatever card was just picked; -1
     * or any value outside 0–7 shows nothing.
     */
    private void showDialogDevice(int num) { // 选择的那个页面 --- 对应的操作!!

        //弹出窗口的内容
        if (num == 0) {
            showDialogAboutFirmware(0, "Qtruck", "Qtruck");
        } else if (num == 1) {
            showDialogAboutFirmware(1, "QtruckAI", "QtruckAI");
        } else if (num == 2) {
            showDialogAboutFirmware(2, "Alienbot", "Alienbot");
        } else if (num == 3) {
            showDialogAboutFirmware(3, "uHandbit", "uHandbit");
        } else if (num == 4) {
            showDialogAboutFirmware(4, "Qbit", "Qbit");
        } else if (num == 5) {
            showDialogAboutFirmware(5, "Qdee", "Qdee");
        } else if (num == 6) {
            showDialogAboutFirmware(6, "Nexbit", "Nexbit");
        } else if (num == 7) {
            showDialogAboutFirmware(7, "NexbitAI", "NexbitAI");
        }

        // Runs even when no dialog was shown, so the title bar is visible after every card click,
        // page 3 included, until the dialog's confirm or enterView(3) hides it.
        setTitleHidden(false);

    }

    /**
     * Both names go into the format string, in that order. On confirm, the page switches to
     * pageIndex; the dialog is shown first and the switch happens only after the button is
     * pressed.
     */
    private void showDialogAboutFirmware(int pageIndex, String firmwareName, String pageName) {

        Log.d("niubility", "de := " + pageIndex);
        //弹出窗口的内容
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.tips_));
        // Html.fromHtml lets the string resource carry markup; the two names fill its two format
        // arguments.
        builder.setMessage(Html.fromHtml(String.format(getResources().
                getString(R.string.current_frimware_and_not_matching), firmwareName, pageName)))
                .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 切换到已连接设备对应的页面
                        dialog.dismiss();
                        // The connected robot's page becomes the chosen one, as a card click makes it.
                        cardChoosed = pageIndex;
                        PreferenceUtils.setPrefInt(MainActivity.this, "cardChoosed", cardChoosed);

                        // Each branch mirrors enterView's case for the same page, including hiding
                        // the title only for page 3, and runs after the preference has been saved.
                        if (pageIndex == 0) {
                            viewChanged(pageIndex);
                            centerLogo.setImageResource(R.drawable.logo_qtruck);
                            leftServoCenter.setVisibility(View.VISIBLE);
                            rightServo.setVisibility(View.VISIBLE);
                            rightLight.setVisibility(View.VISIBLE);
                            ll_battery.setVisibility(View.GONE);

                            if (drawerLayout.isDrawerOpen(llLeft))
                                drawerLayout.closeDrawer(llLeft);

                            setTitleHidden(false);

                            setTabSelection(pageIndex);

                        } else if (pageIndex == 1) {
                            viewChanged(pageIndex);
                            centerLogo.setImageResource(R.drawable.logo_qtruck);                            leftServoCenter.setVisibility(View.GONE);
                            rightServo.setVisibility(View.GONE);
                            rightLight.setVisibility(View.GONE);

                            ll_battery.setVisibility(View.GONE);

                            if (drawerLayout.isDrawerOpen(llLeft))
                                drawerLayout.closeDrawer(llLeft);

                            setTitleHidden(false);

                            setTabSelection(pageIndex);

                        } else if (pageIndex == 2) {
                            viewChanged(pageIndex);
                            centerLogo.setImageResource(R.drawable.logo_alienbot);
                            leftServoCenter.setVisibility(View.GONE);
                            rightServo.setVisibility(View.GONE);
                            rightLight.setVisibility(View.GONE);

                            ll_battery.setVisibility(View.GONE);

                            if (drawerLayout.isDrawerOpen(llLeft))
                                drawerLayout.closeDrawer(llLeft);


                            setTitleHidden(false);

                            setTabSelection(pageIndex);


                        } else if (pageIndex == 3) {

                            viewChanged(pageIndex);

                            centerLogo.setImageResource(R.drawable.logo_uhand);
                            leftServoCenter.setVisibility(View.GONE);
                            rightServo.setVisibility(View.GONE);
                            rightLight.setVisibility(View.GONE);

                            ll_battery.setVisibility(View.GONE);

                            if (drawerLayout.isDrawerOpen(llLeft))
                                drawerLayout.closeDrawer(llLeft);

                            setTitleHidden(true);

                            setTabSelection(pageIndex);


                        } else if (pageIndex == 4) {
                            viewChanged(pageIndex);
                            centerLogo.setImageResource(R.drawable.logo_qbit);
                            leftServoCenter.setVisibility(View.GONE);
                            rightServo.setVisibility(View.GONE);
                            rightLight.setVisibility(View.GONE);

                            ll_battery.setVisibility(View.GONE);

                            if (drawerLayout.isDrawerOpen(llLeft))
                                drawerLayout.closeDrawer(llLeft);


                            setTitleHidden(false);

                            setTabSelection(pageIndex);

                        } else if (pageIndex == 5) {
                            viewChanged(pageIndex);
                            centerLogo.setImageResource(R.drawable.logo_qdee);
                            leftServoCenter.setVisibility(View.GONE);
                            rightServo.setVisibility(View.GONE);
                            rightLight.setVisibility(View.GONE);

                            ll_battery.setVisibility(View.VISIBLE);

                            if (drawerLayout.isDrawerOpen(llLeft))
                                drawerLayout.closeDrawer(llLeft);


                            setTitleHidden(false);

                            setTabSelection(pageIndex);
                        } else if (pageIndex == 6) {
                            viewChanged(pageIndex);
                            centerLogo.setImageResource(R.drawable.logo_nexbit);
                            leftServoCenter.setVisibility(View.GONE);
                            rightServo.setVisibility(View.GONE);
                            rightLight.setVisibility(View.GONE);

                            ll_battery.setVisibility(View.GONE);
                            if (drawerLayout.isDrawerOpen(llLeft))
                                drawerLayout.closeDrawer(llLeft);

                            setTitleHidden(false);
                            setTabSelection(pageIndex);
                        } else if (pageIndex == 7) {
                            viewChanged(pageIndex);
                            centerLogo.setImageResource(R.drawable.logo_nexbit);
                            leftServoCenter.setVisibility(View.GONE);
                            rightServo.setVisibility(View.GONE);
                            rightLight.setVisibility(View.GONE);

                            ll_battery.setVisibility(View.GONE);
                            if (drawerLayout.isDrawerOpen(llLeft))
                                drawerLayout.closeDrawer(llLeft);

                            setTitleHidden(false);
                            setTabSelection(pageIndex);
                        }
                    }
                });
        // Taps outside do not close the dialog; with no negative button, the back key is the only
        // way to leave without switching.
        dialogLoad = builder.create();
        dialogLoad.setCanceledOnTouchOutside(false);
        dialogLoad.show();
    }

    /**
     * Three checks run in order. A camera page must be showing. Wi-Fi name permissions must be
     * granted; if not, a request is sent and the click resumes in onRequestPermissionsResult. The
     * phone must be on a matching network; if not, a tip dialog leads to Wi-Fi settings.
     */
    private void handleCameraOpenClick() {
        if (!isCameraPageReady()) {
            Toast.makeText(this, "请先进入支持摄像头的控制页面", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!ensureWifiNamePermission()) {
            pendingCameraOpenAfterWifiPermission = true;
            return;
        }

        if (!showCameraIfConnectedToEsp32(true)) {
            showWifiConnectTip();
        }
    }

    /**
     * Needs both the page index and a live fragment for it; only pages 0, 1 and 7 can show video.
     */
    private boolean isCameraPageReady() {
        return (cardChoosed == 0 && qtruckFragment != null)
                || (cardChoosed == 1 && qtruckAIFragment != null)
                || (cardChoosed == 7 && nexbitAIFragment != null);
    }

    /**
     * The connect button sets the settings flag before leaving, so onResume tries the camera again
     * when the user comes back.
     */
    private void showWifiConnectTip() {
        View view = getLayoutInflater().inflate(R.layout.connect_tip_layout, null);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .create();

        Button connect = view.findViewById(R.id.connect_wifi);
        connect.setOnClickListener(v -> {
            pendingCameraOpenAfterWifiSettings = true;
            openWifiSettings();
            dialog.dismiss();
        });

        dialog.show();
        // The size is set after show(), once the dialog has a window: 2/3 of the screen width by
        // 3/5 of its height, for example 720 by 1152 px on a 1080x1920 screen.
        android.view.Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(getResources().getDisplayMetrics().widthPixels * 2 / 3,
                    getResources().getDisplayMetrics().heightPixels * 3 / 5);
        }
    }

    /**
     * API 29 and later open the Wi-Fi panel; if starting it throws, the full Wi-Fi settings screen
     * opens instead.
     */
    private void openWifiSettings() {
        Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? new Intent(Settings.Panel.ACTION_WIFI)
                : new Intent(Settings.ACTION_WIFI_SETTINGS);
        try {
            startActivity(intent);
        } catch (Exception ignored) {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        }
    }

    // toggle 为 true 时切换视频显示状态，否则直接显示
    private boolean showCameraIfConnectedToEsp32(boolean toggle) {
        // Android withholds the Wi-Fi name while location is off, so this is checked first. A
        // false return here also makes handleCameraOpenClick show the Wi-Fi tip dialog.
        if (!isLocationEnabledForWifiName()) {
            Toast.makeText(this, "请开启定位服务以读取 Wi-Fi 名称", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            return false;
        }

        String wifiName = getWifiName();
        if (!wifiName.contains(CAMERA_WIFI_PREFIX)) {
            return false;
        }

        // With toggle true the state flips, so on becomes off; with toggle false the video is
        // forced on.
        setCameraVideoShow(!toggle || !showCameraVideo);
        return true;
    }

    /**
     * Stores the wanted state even when no camera page is showing, so onResume can apply it later;
     * only the current page's fragment is told.
     */
    private void setCameraVideoShow(boolean show) {
        showCameraVideo = show;
        if (cardChoosed == 0 && qtruckFragment != null) {
            qtruckFragment.setVideoShow(show);
        } else if (cardChoosed == 1 && qtruckAIFragment != null) {
            qtruckAIFragment.setVideoShow(show);
        } else if (cardChoosed == 7 && nexbitAIFragment != null) {
            nexbitAIFragment.setVideoShow(show);
        }
    }

    /**
     * Collects only the permissions not yet granted: NEARBY_WIFI_DEVICES from API 33, and fine
     * location on every version. True means nothing is missing; false means a request is now
     * pending and its answer arrives in onRequestPermissionsResult.
     */
    private boolean ensureWifiNamePermission() {
        List<String> permissions = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.NEARBY_WIFI_DEVICES)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.NEARBY_WIFI_DEVICES);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (permissions.isEmpty()) {
            return true;
        }

        ActivityCompat.requestPermissions(this,
                permissions.toArray(new String[0]),
                REQUEST_WIFI_NAME_PERMISSION);
        return false;
    }

    /**
     * API 28 and later ask LocationManager; older versions read LOCATION_MODE. Any exception, such
     * as a missing setting, counts as location off.
     */
    private boolean isLocationEnabledForWifiName() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                return locationManager != null && locationManager.isLocationEnabled();
            }
            return Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE)
                    != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns an empty string when Wi-Fi is off or there is no connection info, and an empty
     * string never contains the prefix.
     */
    private String getWifiName() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            return "";
        }

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return "";
        }

        String ssid = wifiInfo.getSSID();
        // The system reports <unknown ssid> when it withholds the name, for example without
        // location permission or with location services off.
        if (ssid == null || "<unknown ssid>".equals(ssid)) {
            return "";
        }
        // getSSID wraps a UTF-8 name in double quotes, which are removed before the prefix test.
        return ssid.replace("\"", "");
    }

    /**
     * Called after viewChanged by every page switch. Because hideFragment leaves the page fields
     * null, each call creates and adds a new fragment for page i; the previous page is hidden in
     * this transaction and removed in the next one. commit is asynchronous, so the new fragment
     * attaches after this method returns, and an index outside 0–7 hides everything and shows
     * nothing.
     */
    public void setTabSelection(int i) {
        // 开启一个Fragment事务
        ft = fragmentManager.beginTransaction();
        // 先隐藏所有Fragment
        hideFragment(ft);
        switch (i) {
            case 0:
                if (qtruckFragment == null) {
                    // 如果qtruckFragment为空，则创建一个并添加到界面上
                    qtruckFragment = new QtruckFragment();
                    ft.add(R.id.layout_content, qtruckFragment);
                } else {
                    // 如果qtruckFragment不为空，则直接显示出来
                    ft.show(qtruckFragment);
                }
                break;
            case 1:
                if (qtruckAIFragment == null) {
                    // 如果qtruckAIFragment为空，则创建一个并添加到界面上
                    qtruckAIFragment = new QtruckAIFragment();
                    ft.add(R.id.layout_content, qtruckAIFragment);
                } else {
                    // 如果qtruckAIFragment不为空，则直接显示出来
                    ft.show(qtruckAIFragment);
                }
                break;
            case 2:
                if (alienbotFragment == null) {
                    // 如果alienbotFragment为空，则创建一个并添加到界面上
                    alienbotFragment = new AlienbotFragment();
                    ft.add(R.id.layout_content, alienbotFragment);
                } else {
                    // 如果alienbotFragment不为空，则直接将它显示出来
                    ft.show(alienbotFragment);
                }
                break;
            case 3:
                if (uHandbitFragment == null) {
                    // 如果uHandbit为空，则创建一个并添加到界面上
                    uHandbitFragment = new UHandbitFragment();
                    ft.add(R.id.layout_content, uHandbitFragment);
                } else {
                    // 如果uHandbit不为空，则直接将它显示出来
                    ft.show(uHandbitFragment);
                }
                break;

            case 4:
                if (qbitFragment == null) {
                    // 如果qbit为空，则创建一个并添加到界面上
                    qbitFragment = new QbitFragment();
                    ft.add(R.id.layout_content, qbitFragment);
                } else {
                    // 如果qbit不为空，则直接将它显示出来
                    ft.show(qbitFragment);
                }
                break;
            case 5:
                if (qdeeFragment == null) {
                    // 如果qdee为空，则创建一个并添加到界面上
                    qdeeFragment = new QdeeFragment();
                    ft.add(R.id.layout_content, qdeeFragment);
                } else {
                    // 如果qdee不为空，则直接将它显示出来
                    ft.show(qdeeFragment);
                }
                break;
            case 6:
                if (nexbitFragment == null) {
                    // 如果nexbit为空，则创建一个并添加到界面上
                    nexbitFragment = new NexbitFragment();
                    ft.add(R.id.layout_content, nexbitFragment);
                } else {
                    // 如果nexbit不为空，则直接将它显示出来
                    ft.show(nexbitFragment);
                }
                break;
            case 7:
                if (nexbitAIFragment == null) {
                    // 如果nexbitai为空，则创建一个并添加到界面上
                    nexbitAIFragment = new NexbitAIFragment();
                    ft.add(R.id.layout_content, nexbitAIFragment);
                } else {
                    // 如果nexbitai不为空，则直接将它显示出来
                    ft.show(nexbitAIFragment);
                }
                break;
            default:
                break;
        }
        ft.commit();
    }


    /**
     * Handles every message BLEManager or the poll runnables send, on the main thread. It returns
     * true for every code, unknown ones included, so the Handler's own handleMessage never runs.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            Toast toast;
            switch (msg.what) {

                // Direction reply: the page listener is told, and isStopReceived is set.
                case 33: { // 方向按键
                    if (directionControlInterface != null) {
                        directionControlInterface.directionBack(true);
                    }
                    isStopReceived = true;
                }
                break;

                // On connect, the polls start with staggered first delays of 300, 2000 and 5000
                // ms, and after that repeat every 800, 2000 and 5000 ms.
                case 3: // 已连接
                    toast = Toast.makeText(getBaseContext(), null, Toast.LENGTH_SHORT);
                    toast.setText(R.string.bluetooth_state_connected);
                    toast.show();

                    isConnected = true;
                    setBluetoothAnima(isConnected);
                    if (connectStateInterface != null) {
                        connectStateInterface.connect(isConnected);
                    }

                    //设置超声波定时器
                    mHandler.postDelayed(runnableUltrasonic, 300);
                    mHandler.postDelayed(runnableTemperature, 5000);

                    mHandler.postDelayed(runnableLight, 2000);
                    mHandler.postDelayed(runnableBattery, 5000);


                    break;

                case 4: // 连接断开 / 连接失败, 重试
                    // With RETRY_TIMES at 3, the first three failures since the last give-up each
                    // schedule message 5 after 300 ms; the fourth resets the count and shows the
                    // failure toast. In both cases the state is marked disconnected and the polls
                    // stop.
                    if (connectTimes < RETRY_TIMES) {
                        connectTimes++;
                        mHandler.sendEmptyMessageDelayed(5, 300);

                    } else {
                        connectTimes = 0;
                        toast = Toast.makeText(getBaseContext(), null, Toast.LENGTH_SHORT);
                        toast.setText(R.string.bluetooth_state_connect_failure);
                        toast.show();

                    }

                    isConnected = false;
                    deviceNum = -1;
                    if (connectStateInterface != null) {
                        connectStateInterface.connect(isConnected);
                    }
                    setBluetoothAnima(isConnected);

                    mHandler.removeCallbacks(runnableUltrasonic);
                    mHandler.removeCallbacks(runnableTemperature);

                    mHandler.removeCallbacks(runnableLight);
                    mHandler.removeCallbacks(runnableBattery);

                    break;

                case 5: // 重连: the retry that message 4 schedules
                    bleManager.reconnect();
                    break;

                case 6: // 断开连接成功
                    toast = Toast.makeText(getBaseContext(), null, Toast.LENGTH_SHORT);
                    toast.setText(R.string.disconnect_tips_succeed);
                    toast.show();

                    // Of the disconnect paths, only this one clears the battery text.
                    tv_battery.setText("");
                    isConnected = false;
                    deviceNum = -1;
                    if (connectStateInterface != null) {
                        connectStateInterface.connect(isConnected);
                    }
                    setBluetoothAnima(isConnected);

                    mHandler.removeCallbacks(runnableUltrasonic);
                    mHandler.removeCallbacks(runnableTemperature);

                    mHandler.removeCallbacks(runnableLight);
                    mHandler.removeCallbacks(runnableBattery);
                    break;

                // Shown when a command was sent while no device was connected.
                case 11: // 未连接时发送指令
                    toast = Toast.makeText(getBaseContext(), null, Toast.LENGTH_SHORT);
                    toast.setText(R.string.send_tips_no_connected);
                    toast.show();

                    break;
                case 16: // 按 arg1 间隔循环发送指令
                    // The handled Message is recycled after dispatch, so a new one is obtained
                    // with the same interval and command; for example, an arg1 of 100 resends
                    // every 100 ms until the pending 16 messages are removed, as onDestroy's
                    // removeCallbacksAndMessages does.
                    bleManager.send((ByteCommand) msg.obj);
                    msg = mHandler.obtainMessage(16, msg.arg1, -1, msg.obj);
                    mHandler.sendMessageDelayed(msg, msg.arg1);
                    break;

                case 21: // 获取到固件版本.
                    Log.e(TAG, "handleMessage: 获取到固件版本");

                    // A new firmware version rebuilds the saved page, which also replaces its
                    // fragment through setTabSelection.
                    enterView(cardChoosed);
                    break;

                case 20: // curDistance 显示
                    // 当distance 变化超过3时， 才回调 显示 数值.
                    if (Math.abs(distanceBack - curDistance) > 3) {
                        // For example, with distanceBack at 20, a curDistance of 23 is dropped (a
                        // difference of 3), while 24 is passed on and becomes the new reference;
                        // skipped readings are not averaged in.
                        distanceBack = curDistance;
                        if (distanceInterface != null) {
                            distanceInterface.distance(curDistance);
                        }
                    }
                    break;


                case 27: // 光线
                    if (rayLightInterface != null) {
                        rayLightInterface.rayLight(light);
                    }
                    break;

                case 28: { // 电压
                    Log.d("niubility", "电压数据 ：= " + batteryInterface);

                    if (batteryInterface != null) {
                        // For example, a battery of 7.4f shows as 7.4V; tv_battery changes only
                        // while a battery listener is set.
                        String batteryStr = String.valueOf(battery);
                        batteryInterface.battery(battery);

                        tv_battery.setText(batteryStr + "V");
                    }
                    break;
                }

                case 24: { // 定时 50ms
                    Log.e(TAG, "handleMessage: MSG_50ms_MSG");

                    // While disconnected, each tick blanks every sensor display; while connected,
                    // ticks drive the check schedule below.
                    if (isConnected == false) {
                        if (rayLightInterface != null) {
                            rayLightInterface.rayLight(0);
                        }
                        if (temperatureInterface != null) {
                            temperatureInterface.temperature("");
                        }
                        if (batteryInterface != null) {
                            batteryInterface.battery(0);
                        }
                        if (distanceInterface != null) {
                            distanceInterface.distance(0);
                        }

                    } else {
                        if (isConnected) {
                            checkTimeCnt++;
                            Log.e(TAG, "handleMessage: checkTimeCnt/时间:" + checkTimeCnt + "/" + System.currentTimeMillis());
                            // In each 62-tick cycle, command 3 goes out at ticks 6, 12 and so on
                            // up to 60 (ten times), command 6 at tick 42, and at tick 62 the
                            // counter resets. With 50 ms ticks, a cycle lasts 3.1 s, and because
                            // checkBat alternates, command 4 goes out every second cycle, about
                            // every 6.2 s.
                            if (checkTimeCnt % 6 == 0) {
                                SendCommand.sendCheckCmd(isConnected, bleManager, 3);
                            }

                            if (checkTimeCnt % 42 == 0) {
                                SendCommand.sendCheckCmd(isConnected, bleManager, 6);
                            }

                            if (checkTimeCnt % 62 == 0) {
                                if (!checkBat) {
                                    SendCommand.sendCheckCmd(isConnected, bleManager, 4);
                                    checkBat = true;
                                } else {
                                    checkBat = false;
                                }
                                checkTimeCnt = 0;
                            }
                        }
                    }
                    break;
                }

                // Codes 42 to 48 map, in order, to uHandReceive values 1 to 7.
                case 42:
                    if (uHandbitReceiveInterface != null) {
                        uHandbitReceiveInterface.uHandReceive(1);
                    }

                    break;
                case 43:
                    if (uHandbitReceiveInterface != null) {
                        uHandbitReceiveInterface.uHandReceive(2);

                    }
                    break;

                case 44:
                    if (uHandbitReceiveInterface != null) {
                        uHandbitReceiveInterface.uHandReceive(3);

                    }
                    break;

                case 45:
                    if (uHandbitReceiveInterface != null) {
                        uHandbitReceiveInterface.uHandReceive(4);

                    }
                    break;
                case 46:
                    if (uHandbitReceiveInterface != null) {
                        uHandbitReceiveInterface.uHandReceive(5);

                    }
                    break;

                case 47:
                    if (uHandbitReceiveInterface != null) {
                        uHandbitReceiveInterface.uHandReceive(6);

                    }
                    break;
                case 48:
                    if (uHandbitReceiveInterface != null) {
                        uHandbitReceiveInterface.uHandReceive(7);

                    }
                    break;
                // The four GET_ codes come from the poll runnables; each sends one check command
                // through SendCommand (temperature 4, ultrasonic 3, light 6, battery 7), passing
                // isConnected along.
                case GET_TEMPERATURE: // temperature FA

                    SendCommand.sendCheckCmd(isConnected, bleManager, 4);

                    break;
                case GET_ULTRASONIC: // 超声波 FB
                    SendCommand.sendCheckCmd(isConnected, bleManager, 3);

                    break;
                case GET_LIGHT: // light FC
                    SendCommand.sendCheckCmd(isConnected, bleManager, 6);

                    break;
                case GET_BATTERY: // battery FD
                    SendCommand.sendCheckCmd(isConnected, bleManager, 7);
                    break;
                case 25: // temperature ---返回
                    // For example, a temperature of 25 becomes the text 25℃.
                    String temperatureStr = String.valueOf(temperature) + "℃";

                    if (temperatureInterface != null) {
                        temperatureInterface.temperature(temperatureStr);
                    }
                    break;

                default:
                    break;
            }
            return true;
        }
    }

    private void hideFragment(FragmentTransaction ft) {
        // Each reference is nulled after hiding, so once this returns every fragment field is
        // null. setTabSelection therefore always takes its create-and-add branch, and only the
        // fragment for the page just selected is non-null afterwards. The pages hidden last time
        // have had onHiddenChanged(true) and are removed now, so hidden pages don't pile up.
        for (Fragment fragment : hiddenFragments) {
            ft.remove(fragment);
        }
        hiddenFragments.clear();
        if (qtruckFragment != null) {
            ft.hide(qtruckFragment);
            hiddenFragments.add(qtruckFragment);
            qtruckFragment = null;
        }
        if (qtruckAIFragment != null) {
            ft.hide(qtruckAIFragment);
            hiddenFragments.add(qtruckAIFragment);
            qtruckAIFragment = null;
        }
        if (alienbotFragment != null) {
            ft.hide(alienbotFragment);
            hiddenFragments.add(alienbotFragment);
            alienbotFragment = null;
        }
        if (uHandbitFragment != null) {
            ft.hide(uHandbitFragment);
            hiddenFragments.add(uHandbitFragment);
            uHandbitFragment = null;
        }
        if (qbitFragment != null) {
            ft.hide(qbitFragment);
            hiddenFragments.add(qbitFragment);
            qbitFragment = null;
        }
        if (qdeeFragment != null) {
            ft.hide(qdeeFragment);
            hiddenFragments.add(qdeeFragment);
            qdeeFragment = null;
        }
        if (nexbitFragment != null) {
            ft.hide(nexbitFragment);
            hiddenFragments.add(nexbitFragment);
            nexbitFragment = null;
        }
        if (nexbitAIFragment != null) {
            ft.hide(nexbitAIFragment);
            hiddenFragments.add(nexbitAIFragment);
            nexbitAIFragment = null;
        }
    }

    //left menu btn
    public void onLeftMenuBtn(View view) {
        // Only opens the drawer; closing is left to page switches and to the user's swipe once the
        // drawer listener has unlocked it.
        Log.e(TAG, "点击菜单按钮");

        Log.e(TAG, "判断菜单是否已经打开：" + drawerLayout.isDrawerOpen(llLeft));
        if (!drawerLayout.isDrawerOpen(llLeft)) {
            drawerLayout.openDrawer(llLeft);
        }
    }

    /**
     * 位置显示 变化
     *
     * @param p 位置.
     */
    private void viewChanged(int p) {
        // Updates the header and drawer for page p before setTabSelection swaps the fragment, so
        // the camera test below sees the fragment fields as the previous page left them. The AI
        // pages 1 and 7 show a title text instead of the logo, and page 7 gets its own title
        // color.
        boolean isAISelected = p == 1 || p == 7;
        if (llTitle != null) {
            llTitle.setBackgroundColor(getResources().getColor(p == 7
                    ? R.color.nexbit_ai_title_background
                    : R.color.theme_blue2));
        }

        if (titleTv != null) {
            titleTv.setVisibility(isAISelected ? View.VISIBLE : View.GONE);
            if (isAISelected) {
                titleTv.setText(p == 1 ? "Qtruck AI" : "Nexbit AI");
            }
        }
        if (centerLogo != null) {
            centerLogo.setVisibility(isAISelected ? View.GONE : View.VISIBLE);
        }
        // The right camera button appears only on page 0 and the left one on pages 1 and 7.
        if (cameraBtn != null) {
            cameraBtn.setVisibility(p == 0 ? View.VISIBLE : View.GONE);
        }
        if (cameraBtnLeft != null) {
            cameraBtnLeft.setVisibility(p == 1 || p == 7 ? View.VISIBLE : View.GONE);
        }
        // 新页面不支持摄像头时关闭视频
        boolean cameraPageReady = (p == 0 && qtruckFragment != null)
                || (p == 1 && qtruckAIFragment != null)
                || (p == 7 && nexbitAIFragment != null);
        if (showCameraVideo && !cameraPageReady) {
            showCameraVideo = false;
            if (qtruckFragment != null) {
                qtruckFragment.setVideoShow(false);
            }
            if (qtruckAIFragment != null) {
                qtruckAIFragment.setVideoShow(false);
            }
            if (nexbitAIFragment != null) {
                nexbitAIFragment.setVideoShow(false);
            }
        }
        // The drawer's current-device image and name follow p, and the card for p is hidden from
        // the list; cardQtruckAI is set GONE in every case. Values outside 0–7 leave the drawer
        // unchanged.
        switch (p) {
            case 0:
                ivLlDevice.setImageDrawable(getResources().getDrawable(R.drawable.qtruc1k));
                ivBigCard.setImageDrawable(getResources().getDrawable(R.drawable.qtruc1k));
                tvBigCard.setText("Qtruck");
                cardQtruck.setVisibility(View.GONE);
                cardQtruckAI.setVisibility(View.GONE);
                cardAlienbot.setVisibility(View.VISIBLE);
                cardUHandbit.setVisibility(View.VISIBLE);
                cardQbit.setVisibility(View.VISIBLE);
                cardQdee.setVisibility(View.VISIBLE);
                cardNexbit.setVisibility(View.VISIBLE);
                cardNexbitAI.setVisibility(View.VISIBLE);

                break;
            case 1:
                ivLlDevice.setImageDrawable(getResources().getDrawable(R.drawable.qtruckai));
                ivBigCard.setImageDrawable(getResources().getDrawable(R.drawable.qtruckai));
                tvBigCard.setText("Qtruck AI");
                cardQtruckAI.setVisibility(View.GONE);
                cardQtruck.setVisibility(View.VISIBLE);
                cardAlienbot.setVisibility(View.VISIBLE);
                cardUHandbit.setVisibility(View.VISIBLE);
                cardQbit.setVisibility(View.VISIBLE);
                cardQdee.setVisibility(View.VISIBLE);
                cardNexbit.setVisibility(View.VISIBLE);
                cardNexbitAI.setVisibility(View.VISIBLE);

                break;
            case 2:
                ivLlDevice.setImageDrawable(getResources().getDrawable(R.drawable.alienbot));
                ivBigCard.setImageDrawable(getResources().getDrawable(R.drawable.alienbot));
                tvBigCard.setText("Alienbot");
                cardQtruck.setVisibility(View.VISIBLE);
                cardAlienbot.setVisibility(View.GONE);
                cardUHandbit.setVisibility(View.VISIBLE);
                cardQbit.setVisibility(View.VISIBLE);
                cardQdee.setVisibility(View.VISIBLE);
                cardNexbit.setVisibility(View.VISIBLE);
                cardQtruckAI.setVisibility(View.GONE);
                cardNexbitAI.setVisibility(View.VISIBLE);
                break;
            case 3:
                ivLlDevice.setImageDrawable(getResources().getDrawable(R.drawable.uhand_bit));
                ivBigCard.setImageDrawable(getResources().getDrawable(R.drawable.uhand_bit));
                tvBigCard.setText("uHandbit");
                cardQtruck.setVisibility(View.VISIBLE);
                cardAlienbot.setVisibility(View.VISIBLE);
                cardUHandbit.setVisibility(View.GONE);
                cardQbit.setVisibility(View.VISIBLE);
                cardQdee.setVisibility(View.VISIBLE);
                cardNexbit.setVisibility(View.VISIBLE);
                cardQtruckAI.setVisibility(View.GONE);
                cardNexbitAI.setVisibility(View.VISIBLE);
                break;
            case 4:
                ivLlDevice.setImageDrawable(getResources().getDrawable(R.drawable.qbit));
                ivBigCard.setImageDrawable(getResources().getDrawable(R.drawable.qbit));
                tvBigCard.setText("Qbit");
                cardQtruck.setVisibility(View.VISIBLE);
                cardAlienbot.setVisibility(View.VISIBLE);
                cardUHandbit.setVisibility(View.VISIBLE);
                cardQbit.setVisibility(View.GONE);
                cardQdee.setVisibility(View.VISIBLE);
                cardNexbit.setVisibility(View.VISIBLE);
                cardQtruckAI.setVisibility(View.GONE);
                cardNexbitAI.setVisibility(View.VISIBLE);
                break;
            case 5:
                ivLlDevice.setImageDrawable(getResources().getDrawable(R.drawable.qdee));
                ivBigCard.setImageDrawable(getResources().getDrawable(R.drawable.qdee));
                tvBigCard.setText("Qdee");
                cardQtruck.setVisibility(View.VISIBLE);
                cardAlienbot.setVisibility(View.VISIBLE);
                cardUHandbit.setVisibility(View.VISIBLE);
                cardQbit.setVisibility(View.VISIBLE);
                cardQdee.setVisibility(View.GONE);
                cardNexbit.setVisibility(View.VISIBLE);
                cardQtruckAI.setVisibility(View.GONE);
                cardNexbitAI.setVisibility(View.VISIBLE);
                break;
            case 6:
                ivLlDevice.setImageDrawable(getResources().getDrawable(R.drawable.nexbit));
                ivBigCard.setImageDrawable(getResources().getDrawable(R.drawable.nexbit));
                tvBigCard.setText("Nexbit");
                cardQtruck.setVisibility(View.VISIBLE);
                cardAlienbot.setVisibility(View.VISIBLE);
                cardUHandbit.setVisibility(View.VISIBLE);
                cardQbit.setVisibility(View.VISIBLE);
                cardQdee.setVisibility(View.VISIBLE);
                cardNexbit.setVisibility(View.GONE);
                cardQtruckAI.setVisibility(View.GONE);
                cardNexbitAI.setVisibility(View.VISIBLE);
                break;
            case 7:
                ivLlDevice.setImageDrawable(getResources().getDrawable(R.drawable.nexbitai));
                ivBigCard.setImageDrawable(getResources().getDrawable(R.drawable.nexbitai));
                tvBigCard.setText("Nexbit AI");
                cardNexbitAI.setVisibility(View.GONE);
                cardQtruck.setVisibility(View.VISIBLE);
                cardAlienbot.setVisibility(View.VISIBLE);
                cardUHandbit.setVisibility(View.VISIBLE);
                cardQbit.setVisibility(View.VISIBLE);
                cardQdee.setVisibility(View.VISIBLE);
                cardNexbit.setVisibility(View.VISIBLE);
                cardQtruckAI.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }


    /**
     * While disconnected, both icons share one Animation instance; when connected, both are
     * stopped. setTitleHidden also clears rightBle2's animation when it hides that icon.
     */
    public void setBluetoothAnima(boolean isConnected) {
        if (!isConnected) { // 未连接 --- 播放动画

            // 创建动画
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.bluetooth_anim);

            // 开始动画
            rightBle.startAnimation(animation);
            rightBle2.startAnimation(animation);

        } else {
            rightBle.clearAnimation();
            rightBle2.clearAnimation();
        }
    }

    /**
     * With the adapter off, this asks for nothing and returns true. With it on, it requests the
     * Bluetooth permissions from API 31 (location before that) under request code 1, then returns
     * true only if all were already granted when checked, because the user's answer arrives later.
     */
    private boolean mayRequestLocation() {
        boolean permissionGet = true;
        if (mBluetoothAdapter.isEnabled()) {
            List<String> list = new ArrayList<>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                list.add(Manifest.permission.BLUETOOTH_SCAN);
                list.add(Manifest.permission.BLUETOOTH_ADVERTISE);
                list.add(Manifest.permission.BLUETOOTH_CONNECT);
            } else {
                list.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                list.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (list.size() > 0) {
                ActivityCompat.requestPermissions(this, list.toArray(new String[0]), 1);
                for (String str : list) {
                    if (ActivityCompat.checkSelfPermission(this, str) != PackageManager.PERMISSION_GRANTED) {
                        permissionGet = false;
                        break;
                    }
                }
                return permissionGet;
            }
        }
        return permissionGet;
    }


    // 打开蓝牙
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the Bluetooth enable request sent from the two Bluetooth icons.
        super.onActivityResult(requestCode, resultCode, data);
        // 用户拒绝开启蓝牙时给出提示
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                Log.e(TAG, "蓝牙已开启");
                startActivity(new Intent(this, BluetoothActivity.class));
            } else if (resultCode == RESULT_CANCELED) {
                Log.e(TAG, "蓝牙开启请求被拒绝");
                Toast toast = Toast.makeText(this, null, Toast.LENGTH_SHORT);
                toast.setText(R.string.refuse_to_open_bluetooth);
                toast.show();
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cancel, unbind and unregister calls pair with the scheduling, bindService and
        // register calls made by this instance; the polls and queued messages end with it.
        mHandler.removeCallbacksAndMessages(null);
        timer.cancel();
        unbindService(mConnection);
        BLEManager.getInstance().unregister(this);
    }


    @Override
    public void onBackPressed() {
        // When connected, a confirm dialog stops BLE and exits the app through MyApplication. When
        // not connected, the first press opens a 2-second window, and a second press inside it
        // stops the service, tears down the manager and kills the process.
        if (BLEManager.getInstance().isConnected()) {
            PromptDialog.create(this, getFragmentManager(), getString(R.string.exit_tips_title),
                    getString(R.string.exit_tips_content), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (DialogInterface.BUTTON_POSITIVE == which) {
                                BLEManager.getInstance().stop();
                                // MainActivity.super is needed inside the anonymous listener; a
                                // plain super there would refer to the listener's own superclass.
                                MainActivity.super.onBackPressed();
                                MyApplication.getInstance().exit();
                            }
                        }
                    });
        } else {
            if (!backPressedOnce) {
                backPressedOnce = true;
                Toast toast = Toast.makeText(MainActivity.this, null, Toast.LENGTH_SHORT);
                toast.setText(R.string.exit_remind);
                toast.show();
                // The reset runs 2000 ms later on the thread of a new Timer; each first press
                // creates its own Timer.
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        backPressedOnce = false;
                    }
                };
                new Timer().schedule(task, 2000);
            } else {
                Intent serviceIntent = new Intent(MainActivity.this, BLEService.class);
                stopService(serviceIntent);

                BLEManager.getInstance().destroy();
                super.onBackPressed();
                // Kills the process at once, so this activity's onDestroy may never run.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }

    /**
     * Sends message 24 to the handler every 50 ms after a 500 ms start delay; the task runs on the
     * Timer thread, and the handler moves the work to the main thread.
     */
    private void SetTimerTask50ms() {
        Log.e(TAG, "SetTimerTask50ms: ");
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 24;
                mHandler.sendMessage(msg);
            }
        }, 500, 50);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_WIFI_NAME_PERMISSION) {
            return;
        }

        // An empty result, which the system gives when the request is interrupted, counts as
        // denied.
        boolean granted = grantResults.length > 0;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }

        // The else branch also runs when every permission was granted but no camera click was
        // waiting.
        if (granted && pendingCameraOpenAfterWifiPermission) {
            pendingCameraOpenAfterWifiPermission = false;
            handleCameraOpenClick();
        } else {
            pendingCameraOpenAfterWifiPermission = false;
            Toast.makeText(this, "无法读取 Wi-Fi 名称", Toast.LENGTH_SHORT).show();
        }
    }

    // runnableUltrasonic
    Runnable runnableUltrasonic = new Runnable() {
        // Each poll runnable only posts its GET_ code; MsgCallBack turns that code into the check
        // command.
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = GET_ULTRASONIC;
            mHandler.sendMessage(msg);

            // The runnable re-posts itself every 800 ms until
            // mHandler.removeCallbacks(runnableUltrasonic) or onDestroy stops it.
            mHandler.postDelayed(this, 800);
        }
    };


    // runnableTemperature
    Runnable runnableTemperature = new Runnable() {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = GET_TEMPERATURE;//250
            mHandler.sendMessage(msg);
            // Repeats every 5000 ms until removeCallbacks is called on it.
            mHandler.postDelayed(this, 5000);
        }
    };

    // runnableLight
    Runnable runnableLight = new Runnable() {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = GET_LIGHT;//252
            mHandler.sendMessage(msg);
            // Repeats every 2000 ms until removed.
            mHandler.postDelayed(this, 2000);
        }
    };

    // runnableBattery
    Runnable runnableBattery = new Runnable() {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = GET_BATTERY;                   // 253
            mHandler.sendMessage(msg);
            // Repeats every 5000 ms, the same period as the temperature poll.
            mHandler.postDelayed(this, 5000);
        }
    };


    /**
     * Hiding swaps the full title bar for the two floating icons, leftMenu2 and rightBle2. Showing
     * the bar again clears rightBle2's animation before setting it GONE, so the animation does not
     * keep running on the hidden icon.
     */
    public void setTitleHidden(boolean isHide) {
        if (isHide) {
            Log.e(TAG, "setTitleHidden: 11111111111");
            llTitle.setVisibility(View.GONE);
            leftMenu2.setVisibility(View.VISIBLE);
            rightBle2.setVisibility(View.VISIBLE);
        } else {
            Log.e(TAG, "setTitleHidden: 2222222222222");

            llTitle.setVisibility(View.VISIBLE);
            leftMenu2.setVisibility(View.GONE);
            rightBle2.clearAnimation();
            rightBle2.setVisibility(View.GONE);
        }
    }

}
