/*
 * Keeps device-key data in an app-private SharedPreferences file, handing out editors and deriving
 * a companion key by appending ".copy", so "id" becomes "id.copy".
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class DeviceKeyStore implements KeyValueStore<String> {

  public SharedPreferences sharedPreferences;

  public DeviceKeyStore(Context context) {
    sharedPreferences = context.getSharedPreferences("bugfender.device.key", Context.MODE_PRIVATE);
  }

  public final SharedPreferences.Editor edit() {
    return sharedPreferences.edit();
  }

  public final String copyKey(String key) {
    return key + ".copy";
  }
}
