package com.welbezo.model.analytics;

import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.syvibex.IBeacon;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Stores beacon timings in BeaconTiming object.
 * It is used for analysis about: how much time the user stayed near the beacons/beacons classes.
 */
public class TimingsMetrics implements Serializable {
	private static final String TAG = "TimingsMetrics";
	private static final transient int PROXIMITY_IMMEDIATE = 1;
	private static final transient int PROXIMITY_NEAR = 2;
	private static final transient int PROXIMITY_FAR = 3;
	private static final transient int PROXIMITY_UNKNOWN = 0;
	private static final transient String FILE_EXTENSION = ".visit";
	private static final long serialVersionUID = 42L;

	public ArrayList<BeaconTimings> timings;
	private String id;
	private String uuid;

	private transient String filenameWithExtension;

	public TimingsMetrics(String pUuid) {
		Log.v(TAG, "Timings metrics constructor");
		timings = new ArrayList<BeaconTimings>();
		uuid = pUuid;
		id = UUID.randomUUID().toString();

	}

	/**
	 * Adds timing when an update delivered for given beacon. Timings should be ordered chronologically.
	 * Timing which isn't different than the previous one (es. if last timing was near and current is also near)
	 * should not be added.
	 * @param iBeacon beacon to search
	 */
	public void addTimingForBeacon(IBeacon iBeacon, Timing timing) {
		boolean found = false;
		for (BeaconTimings item : timings) {
			if (item.getMajor() == iBeacon.getMajor()
					&& item.getMinor() == iBeacon.getMinor()) {
				// get last timing
				if (item.getTimings().get(item.getTimings().size() - 1)
						.getProximity() != timing.getProximity()) {
					// timing is different than before (near, far, far ...)
					item.getTimings().add(timing);
				}

				found = true;

			}
		}

		if (!found) {
			// no beacon timings object found for such beacon
			BeaconTimings beaconTimings = new BeaconTimings(
					iBeacon.getMajor(), iBeacon.getMinor(), this.getUuid());

			timings.add(beaconTimings);
			beaconTimings.getTimings().add(timing);
		}

	}

	/**
	 * Find beacon timings for given major and minor
	 * @param major
	 * @param minor
	 * @return
	 */
	public BeaconTimings getBeaconTimingsForBeacon(int major, int minor) {
		for (BeaconTimings item : this.timings) {
			if (item.getMajor() == major && item.getMinor() == minor) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Returns beacon timings collection
	 * @return beacon timings collection
	 */
	public ArrayList<BeaconTimings> getBeaconTimings() {
		return timings;
	}
	
	/**
	 * Computes dwell time(in seconds) for given beacon
	 * @param iBeacon  beacon to find timings for
	 * @return dwell time in seconds
	 */
	public int computeTotalDwellTimeForBeacon(IBeacon iBeacon) {
		long result = 0;
		for (BeaconTimings beaconTimings : timings) {
			if (beaconTimings.getMajor() == iBeacon.getMajor()
					&& beaconTimings.getMinor() == iBeacon.getMinor()) {
				ArrayList<Timing> timings = beaconTimings.getTimings();
				for (int i = 1; i < timings.size(); i++) {
					Timing currentTiming = timings.get(i);
					Timing prevTiming = timings.get(i - 1);
					if (prevTiming.getProximity() != PROXIMITY_UNKNOWN) {
						result += (currentTiming.getDate().getTime() - prevTiming
								.getDate().getTime());

					}
				}
			}
		}
		return (int) (result / 1000);
	}

	/**
	 * Computes tag dwell time in seconds for given tag
	 * @param tag tag to find timings for
	 * @return
	 */
	public int computeTotalDwellTimeForTag(int tag) {

		long result = 0;
		for (BeaconTimings item : timings) {
			if (item.getTags() != null && item.getTags().contains(tag)) {
				// beacon contains this tag, recompute
				ArrayList<Timing> timings = item.getTimings();
				for (int i = 1; i < timings.size(); i++) {
					Timing currentTiming = timings.get(i);
					Timing prevTiming = timings.get(i - 1);
					if (prevTiming.getProximity() != PROXIMITY_UNKNOWN) {
						result += (currentTiming.getDate().getTime() - prevTiming.getDate()
								.getTime());

					}
				}
			}
		}

		return (int) (result / 1000);
	}

	/**
	 * Computes dwell time for given beacon and proximity
	 * @param iBeacon beacon for which to compute the dwell time
	 * @param proximity proximity level
	 * @return dwell time for given proximity
	 */
	public int computeDwellTimeForBeaconInProximity(IBeacon iBeacon,
			int proximity) {
		long result = 0;

		for (BeaconTimings beaconTimings : timings) {
			if (beaconTimings.getMajor() == iBeacon.getMajor()
					&& beaconTimings.getMinor() == iBeacon.getMinor()) {
				ArrayList<Timing> timings = beaconTimings.getTimings();
				for (int i = 1; i < timings.size(); i++) {
					Timing currentTiming = timings.get(i);
					Timing prevTiming = timings.get(i - 1);
					if (prevTiming.getProximity() == proximity) {
						result += (currentTiming.getDate().getTime() - prevTiming
								.getDate().getTime());
					}
				}
			}
		}

		return (int) (result / 1000);
	}

	/**
	 * Return timing unique id
	 * @return timing unique id
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Saves data to phone.
	 * @return the id on success, "error" otherwise
	 */
	public String saveData() {
		String result = "";
		FileOutputStream fout = null;
		try 
		{
			String path = Environment.getExternalStorageDirectory() + File.separator
					+ "BeaconsData";
			File folder = new File(path);
			boolean success = true;
			if (!folder.exists()) {
				// try to create folder
				success = folder.mkdirs();
			}
			if (success) {
				// directory already exists or was created with success
				String filenameWithExtension = id + FILE_EXTENSION;
				File outFile = new File(folder, filenameWithExtension);
				fout = new FileOutputStream(outFile, false);
				ObjectOutput out = new ObjectOutputStream(fout);
				out.writeObject(this);
				out.flush();
				out.close();
				result = id;
			}
			else
			{
				// directory couldn't be created for some reasons
				// return error
				result = "error";
			}

		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			result = "error";
		} 
		finally
		{
			// the file is closed also when writing fails
			try {
				if (fout != null) fout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Loads session data
	 * @param sessionIdWithExtension filename with extension
	 * @return loaded metrics
	 */
	public static TimingsMetrics loadData(String sessionIdWithExtension)
	{
		TimingsMetrics result = null;
		Gson gson = new Gson();
		Log.v(TAG, "ST Filename with extension " + sessionIdWithExtension);
		FileInputStream fin = null;
		try 
		{
			String dir = Environment.getExternalStorageDirectory() + File.separator
					+ "BeaconsData";
			File folder = new File(dir);
			if (folder.exists()){

				File inFile = new File(dir, sessionIdWithExtension);
				fin = new FileInputStream(inFile);
				ObjectInput in = new ObjectInputStream(fin) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						if (!isStoredType(desc.getName())) {
							throw new InvalidClassException(desc.getName(),
									"Unexpected class in visit file");
						}
						return super.resolveClass(desc);
					}

					@Override
					protected Class<?> resolveProxyClass(String[] interfaces)
							throws IOException, ClassNotFoundException {
						throw new InvalidClassException("Unexpected proxy class in visit file");
					}
				};
				result = (TimingsMetrics) in.readObject();
				Log.v(TAG, "ST from file timings metrics " + gson.toJson(result));
				// Clean up
				in.close();
			}
		}
		catch (EOFException e)
		{
			// header error, delete file
			deleteVisitFile(sessionIdWithExtension);
		}
		catch (OutOfMemoryError err)
		{
			// out of memory error, delete corrupted session
			deleteVisitFile(sessionIdWithExtension);
		}
		catch (Exception e) 
		{
			Log.v(TAG, "PT loadData exception " + e.getMessage());
			e.printStackTrace();

		}
		finally
		{
			// the file is closed also when reading fails
			try {
				if (fin != null) fin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Checks whether a class name read from a visit file belongs to the
	 * metrics model, java.lang or java.util (or is an array of those or of primitives).
	 * @param name class name as stored in the stream
	 * @return true if the class may be read
	 */
	private static boolean isStoredType(String name) {
		String type = name;
		if (type.startsWith("[")) {
			while (type.startsWith("[")) {
				type = type.substring(1);
			}
			if (type.length() == 1) {
				return true;
			}
			if (!type.startsWith("L") || !type.endsWith(";")) {
				return false;
			}
			type = type.substring(1, type.length() - 1);
		}
		String ownName = TimingsMetrics.class.getName();
		String ownPackage = ownName.substring(0, ownName.lastIndexOf('.'));
		int dot = type.lastIndexOf('.');
		String pkg = dot < 0 ? "" : type.substring(0, dot);
		return pkg.equals(ownPackage) || pkg.equals("java.lang") || pkg.equals("java.util");
	}

	/**
	 * Deletes visit if corrupted 
	 * @param filenameWithExtension filename with extension
	 * @return true if file deleted successfully, false otherwise
	 */
	private static boolean deleteVisitFile(String filenameWithExtension) {
		boolean success = false;
		String path = Environment.getExternalStorageDirectory() + File.separator
				+ "BeaconsData";
		File folder = new File(path);
		if (folder.exists()){
			File outFile = new File(folder, filenameWithExtension);
			success = outFile.delete();
		}
		return success;
	}

	public String getUuid() {
		return uuid;
	}

}
