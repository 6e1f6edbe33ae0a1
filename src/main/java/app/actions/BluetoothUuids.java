/*
 * Holds one UUID, parsed once from a fixed string and shared as a static constant.
 */
package app.actions;

import java.util.UUID;

public abstract class BluetoothUuids {
    public static final UUID serialPortUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
}
