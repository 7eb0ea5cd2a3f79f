/*
 * Carries the store's self-update description as plain strings (package, version, download URL,
 * size, SHA-1, force flag) and prints its fields through reflection.
 */
package com.yunos.tv.appstore.net.obj;

import java.lang.reflect.Field;

public class _SelfUpdateData extends BaseResult {
    private static final long serialVersionUID = -7589189709446876565L;
    public String appSize;
    public String apkUrl;
    public String packageName;
    public String desc;
    public String forceUpdate;
    public String appVersion;
    public String appVersionNumber;
    public String sha1;

    @Override
    public String toString() {
        StringBuffer s = new StringBuffer();
        // getDeclaredFields covers only this class's own fields, including the static
        // serialVersionUID, in no guaranteed order; a field that cannot be read is skipped
        // silently.
        Field[] field = this.getClass().getDeclaredFields();
        for (int i = 0; i < field.length; i++) {
            field[i].setAccessible(true);
            try {
                s.append(field[i].getName() + " " + field[i].get(this) + "\n");
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            }
        }
        return s.toString();
    }
}
