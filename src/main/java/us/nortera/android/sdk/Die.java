/*
 * Holds the state kept for one die: its Bluetooth device, a classic socket with its streams or a
 * GATT handle and BLE service, and device details such as face and LED counts, versions, model,
 * UID, status and animation rate. Each detail is null until a setter fills it. The device address
 * is the die's identity: equals, hashCode and toString all derive from it, so dice can serve as
 * map keys.
 */
package us.nortera.android.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import us.nortera.android.sdk.protocol.payload.storage.record.PStorageRecordDescription;
import us.nortera.android.sdk.responsedata.HardwareVersion;
import us.nortera.android.sdk.responsedata.SoftwareVersion;

public class Die {
	
	private static final String TAG = Die.class.getSimpleName();
	
	private InputStream inputStream;
	private OutputStream outputStream;
	private BluetoothDevice  btDevice;
	private short rssi;
	private BluetoothSocket socket;
	/**
	 * Null means the count has not been set yet; the getters hand back null rather than a default.
	 */
	private Integer faceCount = null, ledCount = null;
	private SoftwareVersion softwareVersion = null;
	private HardwareVersion hardwareVersion = null;
	private int brand = 0;
	private Integer fps = null;
	private Integer status = null;
	private Long model = null;
	private String uid = null;
	private boolean kill = false;
	private BluetoothGatt bluetoothGatt = null;
	private BLEservice bleService = null;
	
	public BLEservice getBLeService() {
		return bleService;
	}
	public void setBLeService(BLEservice bleService) {
		this.bleService = bleService;
	}
	public BluetoothGatt getBluetoothGatt() {
		return bluetoothGatt;
	}
	public void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
		this.bluetoothGatt = bluetoothGatt;
	}

	/**
	 * Releases the GATT handle and clears the field, so getBluetoothGatt returns null afterwards.
	 * A handle must be set before calling, because the field is dereferenced without a check.
	 * DieControlUnit.kill checks for null first.
	 */
	@SuppressLint("NewApi")
	public void closeBluetoothGatt() {
		bluetoothGatt.close();
		bluetoothGatt = null;
	}
	
	public short getRSSI() {
		return rssi;
	}
	
	@Deprecated
	public boolean isKill() {
		return kill;
	}
	@Deprecated
	public void setKill(boolean kill) {
		this.kill = kill;
	}
	/**
	 * Reads the address from the device on each call, so it follows any later setDevice; it needs
	 * a non-null device.
	 */
	public String getAddress() { return btDevice.getAddress(); }
	@Deprecated
	public BluetoothDevice getDevice() {
		return btDevice;
	}
	/**
	 * A null socket is ignored and the previous one is kept. If getInputStream throws, neither
	 * stream changes; if only getOutputStream throws, the input stream has already been replaced.
	 * In either case the error is logged and the socket is still stored.
	 */
	@Deprecated
	public void setSocket(BluetoothSocket socket) {
		if(socket != null) {
			try {
				this.inputStream = socket.getInputStream();
				this.outputStream = socket.getOutputStream();
			} catch (IOException e) {
				SDKLog.e(TAG,getAddress() + " setSocketFailed, ",e);
			}
			this.socket = socket;
		}
	}
	@Deprecated
	public BluetoothSocket getSocket() {
		return socket;
	}
	@Deprecated
	Die(BluetoothDevice bluetoothDev, short rssi) {
		btDevice = bluetoothDev;
		this.rssi = rssi;
	}
	public String toString() { return btDevice.getAddress(); }
	/**
	 * Dice are equal when their addresses match. hashCode hashes the same address, so the two stay
	 * consistent.
	 */
	public boolean equals(Object obj) {
		return (obj instanceof Die) &&
				getAddress().equals(((Die)obj).getAddress());
	}
	@Override
	public int hashCode() {
		// A null address hashes to 0.
		return getAddress() != null ? getAddress().hashCode() : 0;
	}
	@Deprecated
	public void setDevice(BluetoothDevice dev) {
		btDevice = dev;
	}
	@Deprecated
	public InputStream getInputStream() {
		return inputStream;
	}
	@Deprecated
	public OutputStream getOutputStream() {
		return outputStream;
	}
	public Integer getFaceCount() {
		return faceCount;
	}
	@Deprecated
	public void setFaceCount(Integer faceCount) {
		this.faceCount = faceCount;
	}
	public Integer getAnimFps() {
		return fps;
	}
	@Deprecated
	public void setAnimFps(Integer fps) {
		this.fps = fps;
	}
	public Integer getStatus() {
		return status;
	}
	@Deprecated
	public void setStatus(Integer status) {
		this.status = status;
	}
	public String getUID() {
		return uid;
	}
	/**
	 * Needs at least three elements. Each is printed as eight lowercase hex digits, with negatives
	 * in two's complement; for example, {1, 255, -1} gives 00000001-000000ff-ffffffff.
	 */
	@Deprecated
	public void setUID(int[] uid) {
		this.uid = String.format("%08x-%08x-%08x",uid[0],uid[1],uid[2]);
	}
	public Integer getLedCount() {
		return ledCount;
	}
	@Deprecated
	public void setLedCount(Integer ledCount) {
		this.ledCount = ledCount;
	}
	public SoftwareVersion getSoftwareVersion() {
		return softwareVersion;
	}
	@Deprecated
	public void setSoftwareVersion(SoftwareVersion softwareVersion) {
		this.softwareVersion = softwareVersion;
	}
	public HardwareVersion getHardwareVersion() {
		return hardwareVersion;
	}
	@Deprecated
	public void setHardwareVersion(HardwareVersion hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}
	public Long getModelNumber() {
		return model;
	}
	@Deprecated
	public void setModelNumber(Long model) {
		this.model = model;
	}
	
	public int getBrand(){
		return  brand;
	}
	
	public void setBrand(int b){
		brand = b;
	}
	
	
	/**
	 * Public and final, so every caller shares this one map. HashMap has no locking, so access
	 * from several threads must be synchronized outside it.
	 */
	public final Map<Integer, PStorageRecordDescription> valueDescriptions = new HashMap<Integer, PStorageRecordDescription>();
}
