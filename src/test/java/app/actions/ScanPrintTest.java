/*
 * Tests barcode scanning and Bluetooth printing through the bridge of the app's activity. Each
 * bridge call runs through page(...), and its callback id is then checked with ok(id) for success
 * or with refusal(id, text) for an error message. answerPermissions grants or refuses the runtime
 * prompt that a call raised. The scanner tests set what GmsBarcodeScanner answers next and read
 * back the formats it was asked for. The Bluetooth tests set the shadow adapter's enabled state
 * and bonded devices, and the print test checks that a real sale's ESC/POS bytes reach the RFCOMM
 * socket whole.
 */
package app.actions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.util.Base64;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;

/** Jobs 32 and 33: barcode scan and Bluetooth printing from the app's own MainActivity. */
public class ScanPrintTest extends BridgeHostTest {

    /**
     * The runtime permission that every Bluetooth call here asks for; answerPrompt expects it
     * first in each prompt.
     */
    private static final String CONNECT = "android.permission.BLUETOOTH_CONNECT";

    @After
    public void scannerBackToDefault() {
        // Sets the scanner back to answering cancel, so a code or failure set by one test does not
        // carry into the next.
        GmsBarcodeScanner.answerCanceled();
    }

    // Job 32: the scanner's code goes back to the page; cancel and failure answer their messages.
    @Test
    public void scanAnswersTheCodeOrCancelOrFailure() throws Exception {
        // The scanned code comes back as value, and the scanner must have been asked for exactly
        // these seven formats, OR'ed into one bit mask.
        GmsBarcodeScanner.answerCode("8991002101234");
        page(() -> bridge.scan("scan1"));
        assertEquals("8991002101234", ok("scan1").getString("value"));
        int formats = Barcode.FORMAT_EAN_13 | Barcode.FORMAT_EAN_8 | Barcode.FORMAT_UPC_A | Barcode.FORMAT_UPC_E
                | Barcode.FORMAT_CODE_128 | Barcode.FORMAT_CODE_39 | Barcode.FORMAT_QR_CODE;
        assertEquals(formats, GmsBarcodeScanner.getLastOptions().getBarcodeFormats());

        GmsBarcodeScanner.answerCanceled();
        page(() -> bridge.scan("scan2"));
        refusal("scan2", "Dibatalkan");

        // The failure's own message follows a fixed prefix in the refusal text.
        GmsBarcodeScanner.answerFailure(new IllegalStateException("modul belum terpasang"));
        page(() -> bridge.scan("scan3"));
        refusal("scan3", "Scanner tidak tersedia: modul belum terpasang");
    }

    private BluetoothAdapter adapter() {
        // The adapter from the BluetoothManager service; the tests enable and fill this adapter
        // through its shadow.
        return context.getSystemService(BluetoothManager.class).getAdapter();
    }

    private static BluetoothDevice device(String address, String name) {
        // Makes a shadow device with the given address and name; the name may be null, as it is
        // for one of the bonded printers.
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
        shadowOf(d).setName(name);
        return d;
    }

    /** Answers the Bluetooth permission prompt the last bridge call raised. */
    private void answerPrompt(boolean grant) {
        // The first permission the prompt asked for must be BLUETOOTH_CONNECT; grant decides which
        // answer is fed back.
        assertEquals(CONNECT, answerPermissions(grant)[0]);
    }

    // Job 33: the bonded devices, sorted by name, after the permission prompt.
    @Test
    public void listPrintersListsBondedDevicesByName() throws Exception {
        // Three bonded devices, and one of them has no name.
        shadowOf(adapter()).setEnabled(true);
        shadowOf(adapter()).setBondedDevices(new HashSet<>(Arrays.asList(
                device("00:11:22:33:44:02", "Printer Kasir"),
                device("00:11:22:33:44:01", "EPPOS Dapur"),
                device("00:11:22:33:44:03", null))));
        page(() -> bridge.listPrinters("list1"));
        answerPrompt(true);
        JSONArray printers = ok("list1").getJSONArray("printers");
        // A nameless device is listed under its address, so its name is 00:11:22:33:44:03. Sorting
        // by name then puts it first, because '0' sorts before 'E', ahead of "EPPOS Dapur" and
        // "Printer Kasir".
        assertEquals(3, printers.length());
        assertEquals("00:11:22:33:44:03", printers.getJSONObject(0).getString("name"));
        assertEquals("EPPOS Dapur", printers.getJSONObject(1).getString("name"));
        assertEquals("00:11:22:33:44:01", printers.getJSONObject(1).getString("address"));
        assertEquals("Printer Kasir", printers.getJSONObject(2).getString("name"));
    }

    // Job 33: print sends the receipt bytes of a real sale (GET /api/sales/:id/escpos) to the
    // printer's RFCOMM socket.
    @Test
    public void printSendsTheSaleReceiptToThePrinterSocket() throws Exception {
        // Sets up a store with an address and an owner; setup finish returns the token that
        // authorizes the product and sale calls.
        http(200, "POST", "/api/setup/store", "{\"name\":\"Toko Uji\",\"address\":\"Jl. Uji 1\"}", null);
        http(200, "POST", "/api/setup/owner", "{\"name\":\"Budi\",\"username\":\"owner\",\"password\":\"rahasia\"}", null);
        String token = http(200, "POST", "/api/setup/finish", "{\"mode\":\"empty\"}", null).getString("token");
        StringBuilder items = new StringBuilder();
        String[] names = {"Teh Botol", "Kopi Susu", "Roti Tawar", "Gula Pasir 1kg", "Minyak Goreng 2L", "Sabun Cuci"};
        // Six products priced 5000 + i*1500 (5000, 6500 … 12500), each with stock 10, are sold in
        // quantities 1 to 6. The total is 210000, which is within the 500000 cash received, and
        // the receipt gets enough lines to pass 512 bytes.
        for (int i = 0; i < names.length; i++) {
            long product = http(200, "POST", "/api/products", "{\"name\":\"" + names[i] + "\",\"price\":" + (5000 + i * 1500) + ",\"stock\":10}", token).getLong("id");
            // Builds the item list with a comma before every item except the first.
            items.append(i == 0 ? "" : ",").append("{\"product_id\":").append(product).append(",\"qty\":").append(i + 1).append("}");
        }
        long sale = http(200, "POST", "/api/sales", "{\"items\":[" + items + "],\"method\":\"cash\",\"cash_received\":500000}", token).getLong("id");
        // The receipt comes back as Base64 in data; decoded, it is the exact byte string the
        // printer must receive.
        String data = http(200, "GET", "/api/sales/" + sale + "/escpos", null, token).getString("data");
        byte[] expected = Base64.decode(data, 0);
        // More than one 512-byte piece.
        assertTrue(String.valueOf(expected.length), expected.length > 512);

        shadowOf(adapter()).setEnabled(true);
        BluetoothDevice printer = device("00:11:22:33:44:55", "Printer Kasir");
        shadowOf(adapter()).setBondedDevices(new HashSet<>(Arrays.asList(printer)));
        // Robolectric hands every RFCOMM connect the same socket; the printer reads what it gets.
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(BluetoothUuids.serialPortUuid);
        // The sink is read on a thread of its own, because its reads block until the bridge
        // writes.
        InputStream printed = shadowOf(socket).getOutputStreamSink();
        AtomicReference<byte[]> received = new AtomicReference<>();
        Thread reader = new Thread(() -> {
            // Reads until the expected length is reached or the stream ends, and keeps only the
            // bytes actually read, so a short write shows up as a mismatch.
            byte[] got = new byte[expected.length];
            int n = 0;
            try {
                while (n < got.length) {
                    int r = printed.read(got, n, got.length - n);
                    if (r < 0) {
                        break;
                    }
                    n += r;
                }
            } catch (Exception e) {
                // What was read so far is compared below.
            }
            received.set(Arrays.copyOf(got, n));
        });
        reader.start();

        // The permission is granted beforehand, so print raises no prompt and goes straight to the
        // socket.
        shadowOf(context).grantPermissions(CONNECT);
        page(() -> bridge.print("00:11:22:33:44:55", data, "print1"));
        ok("print1");
        // Waits up to ten seconds for the reader; if it has not finished by then, received may
        // still be null and the comparison fails.
        reader.join(10000);
        assertArrayEquals(expected, received.get());
    }

    // Job 33: Bluetooth off and a refused permission answer their messages.
    @Test
    public void bluetoothOffAndRefusedPermissionAnswerTheirMessages() throws Exception {
        shadowOf(adapter()).setEnabled(true);
        // Four bytes encoded with NO_WRAP; only the refusals are checked with them.
        String bytes = Base64.encodeToString(new byte[]{27, 64, 'A', '\n'}, Base64.NO_WRAP);
        page(() -> bridge.print("00:11:22:33:44:55", bytes, "print1"));
        // With the permission refused, print and listPrinters both answer the same refusal.
        answerPrompt(false);
        refusal("print1", "Izin Bluetooth ditolak.");
        page(() -> bridge.listPrinters("list1"));
        answerPrompt(false);
        refusal("list1", "Izin Bluetooth ditolak.");

        // With the permission granted but the adapter off, both calls refuse with the
        // Bluetooth-off message, and no prompt is answered.
        shadowOf(context).grantPermissions(CONNECT);
        shadowOf(adapter()).setEnabled(false);
        page(() -> bridge.print("00:11:22:33:44:55", bytes, "print2"));
        refusal("print2", "Bluetooth mati. Nyalakan Bluetooth dulu.");
        page(() -> bridge.listPrinters("list2"));
        refusal("list2", "Bluetooth mati. Nyalakan Bluetooth dulu.");
    }
}
