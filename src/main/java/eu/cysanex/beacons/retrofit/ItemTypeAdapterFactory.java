/*
 * A Gson factory that wraps the adapter Gson would otherwise choose for each type. Writing is
 * passed straight through, while reading parses the whole value into a tree first, unwraps it, and
 * then hands it to that adapter.
 */
package eu.cysanex.beacons.retrofit;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads an answer wrapped as {"data":{...}} as its inner object; any other answer is read as it
 * is.
 */
public class ItemTypeAdapterFactory implements TypeAdapterFactory {

    public <T> TypeAdapter<T> create(Gson gson, final TypeToken<T> type) {
        // getDelegateAdapter skips this factory, so the delegate never wraps itself a second time.
        final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);

        return new TypeAdapter<T>() {
            public void write(JsonWriter out, T value) throws IOException {
                delegate.write(out, value);
            }

            public T read(JsonReader in) throws IOException {
                JsonElement jsonElement = elementAdapter.read(in);
                // Only an object under "data" is unwrapped; {"data":[1]} or {"data":"x"} reach the
                // delegate whole.
                if (jsonElement.isJsonObject() && jsonElement.getAsJsonObject().has("data")
                        && jsonElement.getAsJsonObject().get("data").isJsonObject()) {
                    jsonElement = jsonElement.getAsJsonObject().get("data");
                }
                return delegate.fromJsonTree(jsonElement);
            }
        }.nullSafe();
    }
}
