/*
 * Base for requests that identify the app and the device; the constructor fills every field from
 * the Context, Build constants, Preferences and DeviceUtils. Subclasses call super(context) and
 * add their own payload on top of these fields. Screen size is read in two ways. The display's
 * physical pixels fill screenWidth and screenHeight. Resource metrics drive the dp sizes and the
 * tablet test.
 */
package pro.userx.server.model.request;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;

import userx.DeviceUtils;
import com.google.gson.annotations.SerializedName;
import userx.Preferences;

public class BaseApiRequest {
    @SerializedName("apiKey")
    public String apiKey;
    @SerializedName("appPackage")
    public String appPackage;
    @SerializedName("apiVersion")
    public String apiVersion;
    @SerializedName("root")
    public boolean root;
    @SerializedName("deviceId")
    public String deviceId;
    @SerializedName("deviceManufacturer")
    public String deviceManufacturer;
    @SerializedName("deviceModel")
    public String deviceModel;
    @SerializedName("appVersion")
    public String appVersion;
    @SerializedName("androidSecurityPath")
    public String androidSecurityPath;
    @SerializedName("osVersion")
    public String osVersion;
    @SerializedName("osName")
    public String osName;
    @SerializedName("screenWidth")
    public int screenWidth;
    @SerializedName("screenHeight")
    public int screenHeight;
    @SerializedName("tablet")
    public boolean tablet;
    @SerializedName("screenWidthDp")
    public int screenWidthDp;
    @SerializedName("screenHeightDp")
    public int screenHeightDp;

    public BaseApiRequest(Context context) {
        populateFromContext(context);
    }

    private void populateFromContext(Context context) {
        // These stay 0 when the API level is below 14 or the reflective lookup fails, so 0 is then
        // sent as the screen size.
        int screenWidth = 0;
        int screenHeight = 0;

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // From API 17, getRealMetrics reports the full display size, including system decoration
        // areas that the resource metrics can leave out.
        if (Build.VERSION.SDK_INT >= 17) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getRealMetrics(displayMetrics);
            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;
        } else if (Build.VERSION.SDK_INT >= 14) {
            // On API 14 to 16 the raw size is read through reflection; any exception is swallowed
            // and leaves both sizes at 0.
            try {
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                screenWidth = (Integer) mGetRawW.invoke(display);
                screenHeight = (Integer) mGetRawH.invoke(display);
            } catch (Exception ignored) {
            }
        }

        // Preferences is initialized with this context before the API key is read from it.
        Preferences.init(context);

        this.apiKey = Preferences.getApiKey();
        this.appPackage = context.getPackageName();
        this.apiVersion = "2";
        this.androidSecurityPath = null;
        this.deviceId = DeviceUtils.getAndroidId(context);
        this.osName = "ANDROID";
        this.osVersion = Build.VERSION.RELEASE;
        this.root = DeviceUtils.isRooted();
        // The version name is followed by the version code in parentheses; name 1.2 and code 12
        // give 1.2(12).
        this.appVersion = DeviceUtils.getAppVersionName(context) + "(" + DeviceUtils.getAppVersionCode(context) + ")";
        this.deviceManufacturer = Build.MANUFACTURER;
        this.deviceModel = Build.MODEL;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

        // Each dp size divides resource pixels by density and rounds the result: 1080 px at
        // density 2.75 is 392.7, sent as 393.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        this.screenHeightDp = Math.round(metrics.heightPixels / metrics.density);
        this.screenWidthDp = Math.round(metrics.widthPixels / metrics.density);

        //Find screen size
        float yInches = metrics.heightPixels / metrics.ydpi;
        // Each axis's length in inches is pixels over that axis's dpi. At 420 dpi, 1080 by 1920 px
        // gives about 2.57 by 4.57 inches, a diagonal of about 5.24.
        float xInches = metrics.widthPixels / metrics.xdpi;
        double diagonalInches = Math.sqrt(xInches * xInches + yInches * yInches);
        // A diagonal of 6.95 inches or more counts as a tablet, so the 5.24-inch example above is
        // not one.
        if (diagonalInches >= 6.95) {
            this.tablet = true;
        } else {
            this.tablet = false;
        }
    }
}
