/*
 * Drives Bluetooth with Robolectric's shadow devices: a bonded device goes through getPareados,
 * found devices are fed to the public BT_Receiver as ACTION_FOUND intents, and discovery ends with
 * ACTION_DISCOVERY_FINISHED. The test then waits for the expected number of messages on a Messages
 * handler and checks their Device and Address strings.
 */
package emb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import br.tech.Host;

import emb.Communication.Bluetooth;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

	/**
	 * getRemoteDevice accepts any well-formed address; the shadow then fixes the name and bond
	 * state that the messages are checked against.
	 */
	private static BluetoothDevice device(String address, String name, int bond) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(bond);
		return device;
	}

	@Test
	public void pairedAndFoundDevicesReachTheHandler() throws Exception {
		// Android 12 and later require these permissions to read a device's name and to run
		// discovery.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		Messages handler = new Messages();
		Bluetooth bluetooth = new Bluetooth(handler);
		BluetoothDevice fone = device("00:11:22:33:44:55", "Fone", BluetoothDevice.BOND_BONDED);
		bluetooth.getPareados(List.of(fone));
		Host.until(() -> handler.got.size() == 1);
		assertEquals("Fone", handler.of(9001, 8012).get(0).getData().getString("Device"));
		assertEquals("00:11:22:33:44:55", handler.of(9001, 8012).get(0).getData().getString("Address"));

		String[][] found = { { "AA:BB:CC:DD:EE:01", "Caixa" }, { "AA:BB:CC:DD:EE:02", "Relógio" } };
		for (String[] d : found) {
			bluetooth.BT_Receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(BluetoothDevice.ACTION_FOUND)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, device(d[0], d[1], BluetoothDevice.BOND_NONE)));
		}
		// an already paired device found again is only logged
		bluetooth.BT_Receiver.onReceive(RuntimeEnvironment.getApplication(),
				new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, fone));
		bluetooth.BT_Receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// Four messages are one 8012, two 8003 and one 8013, so the bonded device found again adds
		// none.
		Host.until(() -> handler.got.size() == 4);
		// Found devices must be reported in the order their intents arrived.
		for (int i = 0; i < found.length; i++) {
			assertEquals(found[i][1], handler.of(9001, 8003).get(i).getData().getString("Device"));
			assertEquals(found[i][0], handler.of(9001, 8003).get(i).getData().getString("Address"));
		}
		assertEquals(1, handler.of(9001, 8013).size());
	}
}
