/*
 * Reports Bluetooth devices to a Handler as Messages with what = Familia.BLUETOOTH and an arg1
 * that names the kind. PAREADOS is used for paired-list entries, SCAN for unbonded devices found
 * in discovery, SCAN_FINISH for the end of discovery, and ERRO for errors. getPareados posts one
 * message per device, each from its own new thread. BT_Receiver turns discovery broadcasts into
 * messages and sees only the intents its registration delivers. Device messages carry "Device"
 * (name) and "Address" strings in their data bundle.
 */
package emb.Communication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import emb.Profile.Arg1;
import emb.Profile.Familia;

import java.util.ArrayList;
import java.util.List;

public class Bluetooth {
	private String CATEGORIA = "EMBLIB";
	private Handler handler;
	private Message msg;
	private Bundle bundle;
	
	public Bluetooth(Handler h){
		this.handler = h;
		bundle = new Bundle();
	}

	private List<BluetoothDevice> LT_Lista;
	List<String> pareados = new ArrayList<String>();
	boolean pareado;

	/**
	 * For each device this sets pareado to whether it is bonded, so after the loop the field holds
	 * only the last device's state. It then starts a thread that posts that device's message.
	 * Because each device has its own thread, messages may reach the handler in any order. An
	 * empty list posts nothing.
	 */
	public void getPareados(List<BluetoothDevice> lista) {

		Log.d(CATEGORIA, "Pareados" + lista);

		for (BluetoothDevice device : lista) {

			pareado = (device.getBondState() == BluetoothDevice.BOND_BONDED);

			Log.d(CATEGORIA, "Pareado :" + device.getName());

			new Thread(){
				public void run(){

					// Each thread builds its own message and data so concurrent threads don't overwrite each other
					Message message = new Message();
					message.what = Familia.BLUETOOTH;
					message.arg1 = Arg1.PAREADOS;
					Bundle data = new Bundle();
					data.putString("Device", device.getName());
					data.putString("Address", device.getAddress());
					message.setData(data);
					msg = message;
					handler.sendMessage(message);
				}

			}.start();

		}

	}
	
	/**
	 * ACTION_FOUND devices that are already bonded are only logged, and every other found device
	 * becomes a SCAN message. ACTION_DISCOVERY_FINISHED becomes a SCAN_FINISH message. Any other
	 * action is ignored.
	 */
	public final BroadcastReceiver BT_Receiver = new BroadcastReceiver() {
		
		private String action;

		@Override
		public void onReceive(Context context, Intent intent) {

			action = intent.getAction();

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				
				
				BluetoothDevice bt_device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// If it's already paired, only log it
				if (bt_device.getBondState() == BluetoothDevice.BOND_BONDED) {

					Log.d(CATEGORIA, "Bluetooth, *device : " + bt_device.getName() + " adress : " + bt_device.getAddress());
					
					
				} else {
					
					Log.d(CATEGORIA, "Bluetooth, device : " + bt_device.getName() + " adress : " + bt_device.getAddress());
					
					msg = new Message();
					msg.what = Familia.BLUETOOTH;
					msg.arg1 = Arg1.SCAN;
					// Each found device gets a bundle of its own, so a message still queued keeps
					// its device's Device and Address values.
					Bundle bundle = new Bundle();
					bundle.putString("Device", bt_device.getName());
					bundle.putString("Address", bt_device.getAddress());
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			}

			// When discovery is finished, notify the handler
			if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				
				// The finish message has no data bundle, so a receiver must not read Device or
				// Address from it.
				msg = new Message();
				msg.what = Familia.BLUETOOTH;
				msg.arg1 = Arg1.SCAN_FINISH;
				
				handler.sendMessage(msg);
			}
		}
	};
	
	
	/**
	 * Posts ERRO with the code in arg2 and a bundle holding "Context" = "Bluetooth" and the text
	 * under "Erro". Any exception while building or sending the message is only logged, so callers
	 * never see it.
	 */
	private void erro(int codigo, String e){
		
		try {
			Log.e(CATEGORIA, e + "//" +  codigo);
			msg = new Message();
			msg.what = Familia.BLUETOOTH;
			msg.arg1 = Arg1.ERRO;
			msg.arg2 = codigo;
			
			Bundle bundle = new Bundle();
			bundle.putString("Context", "Bluetooth");
			bundle.putString("Erro", e);
			msg.setData(bundle);
			handler.sendMessage(msg);
		
		
		} catch (Exception er) {
			Log.e(CATEGORIA, "ERRO " + er.getMessage());
		}
		
		
	}
	
	
	
	
}
