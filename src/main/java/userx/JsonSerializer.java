package userx;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.lang.reflect.Field;

/**
 * JSON on Gson, with each field under its JsonName. Text that is empty or does not parse gives
 * null instead of an exception, so callers can treat a broken line as missing.
 */
public class JsonSerializer {

    private final Gson gson = new GsonBuilder()
            .setFieldNamingStrategy(new FieldNamingStrategy() {
                @Override
                public String translateName(Field field) {
                    JsonName jsonName = field.getAnnotation(JsonName.class);
                    return jsonName == null ? field.getName() : jsonName.name();
                }
            })
            .create();

    public String toJson(Object object) {
        return gson.toJson(object);
    }

    public <T> T fromJson(String json, Class<T> clazz) {
        try {
            return gson.fromJson(json, clazz);
        } catch (Exception e) {
            Logger.error("fromJson", e);
            return null;
        }
    }

    public <T> T fromJson(Reader reader, Class<T> clazz) {
        try {
            return gson.fromJson(reader, clazz);
        } catch (Exception e) {
            Logger.error("fromJson", e);
            return null;
        }
    }
}
