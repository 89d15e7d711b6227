package pro.userx.example;

import android.app.Application;

import pro.userx.UserX;
import pro.userx.server.model.response.VideoQuality;

/**
 * The host app: it starts the SDK with its key when the process starts.
 */
public class ExampleApplication extends Application {

    static final String KEY = "3f2a4b5c-1d2e-4f3a-8b4c-5d6e7f8a9b0c";

    @Override
    public void onCreate() {
        super.onCreate();
        UserX.init(this, KEY, new UserX.Config()
                .setCatchExceptions(true)
                .setVideoQuality(VideoQuality.MEDIUM));
    }
}
