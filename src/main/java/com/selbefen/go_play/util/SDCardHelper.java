/*
 * Finds external storage and cache paths, reports free space in megabytes, and appends
 * comma-terminated text records to log files. The two record builders copy their arguments into a
 * bean and hand its toString to writeLog or writeClipsLog. Every write method goes through
 * appendToFile, which first calls getOrCreateFile; that method in turn calls createDirectory
 * before creating the file.
 */
package com.selbefen.go_play.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.bean.ClipsLogtest;
import com.selbefen.go_play.bean.Logtest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class SDCardHelper {

	private static String TAG = SDCardHelper.class.getSimpleName();

	/**
	 * Returns true if the directory already exists or mkdirs created it with all missing parents,
	 * and false if creation failed.
	 */
	public static boolean ensureDirectory(String absolutePath) {
		File file = new File(absolutePath);
		boolean ret = true;
		if (!file.exists()) {
			ret = file.mkdirs(); // 确保目录存在
		}
		return ret;
	}
	
	public static boolean isSdCardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * 获取SD卡上的应用程序缓存路径
	 */
	public static String getCacheDirPath(Context context) {
		String cacheDirPath = null;
		// FROYO is API level 8. getExternalCacheDir can return null when external storage is
		// unavailable, so callers may receive null. Older versions build the path by hand.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            File cacheDir = context.getExternalCacheDir();
            cacheDirPath = cacheDir == null ? null : cacheDir.getPath();
        } else {
			// Before Froyo we need to construct the external cache dir ourselves
        	String endPath = "/Android/data/" + context.getPackageName() + "/cache";
        	String sdCardRootPath = Environment.getExternalStorageDirectory().getPath();
            cacheDirPath = sdCardRootPath + endPath;
        }
		return cacheDirPath;
	}

	/**
	 * 获取SDCard根目录路径
	 * @return SdCardRootPath
	 */
	public static String getSdCardRootPath() {
		// Null when external storage is not mounted.
		String sdRootDir = null;
		if (isSdCardMounted()) {
			//获取根目录
			sdRootDir = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
		}
		return sdRootDir;
	}

	/**
	 * Returns -1 when storage is not mounted. Otherwise block size times free blocks, in bytes, is
	 * divided down to MB: 4096 × 262,144 = 1,073,741,824 bytes, which gives 1024. The product is
	 * computed in long.
	 */
	public static long getSdCardAvailableMb() {
		long availableMbs = -1;
		if (isSdCardMounted()) {
			StatFs sf = new StatFs(getSdCardRootPath());
			long blockSize = sf.getBlockSize();
			long availCount = sf.getAvailableBlocks();
			availableMbs = blockSize * availCount / 1024 / 1024; // MB
		}
		return availableMbs;
		
	}
	
	/**
	 * Same calculation for the internal data partition, without any mount check.
	 */
	public static long getDataAvailableMb() {
		StatFs sf = new StatFs(Environment.getDataDirectory().getPath());
		long blockSize = sf.getBlockSize();
		long availCount = sf.getAvailableBlocks();
		LogUtil.error("availableMbs:" + blockSize * availCount / 1024 / 1024);
		long availableMbs = blockSize * availCount / 1024 / 1024; // MB
		return availableMbs;
		
	}
	
	/**
	 * A missing file is created empty and reported as 0. The IOException that createNewFile can
	 * throw passes to the caller.
	 */
	public static long getFileSize(File f) throws IOException {
		long size = 0;
		if (f.exists()) {
			FileInputStream fis = new FileInputStream(f);
			// The size comes from the stream's available() count.
			size = fis.available();
			fis.close();
		} else {
			f.createNewFile();
			Log.e("获取文件大小", "文件不存在!");
		}
		return size;
	}
	
	/**
	 * 判断文件是否存在
	 */
	public static boolean fileExists(String filePath) {
		// Any exception, such as a null path reaching the File constructor, is swallowed and
		// reported as false.
		boolean isExists = false;
		try {
			File file = new File(filePath);
			if (file.exists()) {
				isExists = true;
			}
		} catch (Exception e) {
		}
		return isExists;
	}

	
	
	/**
	 * Copies each argument into one Logtest through its setter. Note that DLT315FM goes to setDLT,
	 * not setDLT315. The record is appended to logTxt.txt.
	 */
	public static void appendLogtest(String rid,String uid,String phoneModel,String phoneType
			,String phoneVersion,String timezone,String appLanguage,String phoenmac,String appVersion
			,String hardID,String hardVersion,String hardNickname,String hardStartElectric
			,String hardStartSpace,String hardStartNum,String hardEndSpace,String hardEndElectric
			,String shotNum,String MT1,String MT2,String ATC,String M702,String M703,String DJFC
			,String DCA,String MT315S,String MT315F,String MT315,String DLT315,String DLT315FM
			,String M211S,String M211F,String M212S,String M212F,String M212T,String MC212
			,String MLT,String MSN,String DSN,String MJ,String DAS,String MVS,String MVO,String MT4
			,String LBS,String DAFL,String MAFL,String DSV,String DFV,String filename,String MVFL
			,String gender,String longitude,String latitude,String BreakNum,String videoQuality
			,String soundQuality,String SYCM,String location,String RM,String MDU) {
		
		Logtest logtest = new Logtest();
		  List<Logtest> logtestList = new ArrayList<Logtest>();
		logtest.setRid(rid);
		logtest.setUid(uid);
		logtest.setPhoneModel(phoneModel);
		logtest.setPhoneType(phoneType);
		logtest.setPhoneVersion(phoneVersion);
		logtest.setTimezone(timezone);
		logtest.setAppLanguage(appLanguage);
		logtest.setPhoenmac(phoenmac);
		logtest.setAppVersion(appVersion);
		logtest.setHardID(hardID);
		logtest.setHardVersion(hardVersion);
		logtest.setHardNickname(hardNickname);
		logtest.setHardStartElectric(hardStartElectric);
		logtest.setHardStartSpace(hardStartSpace);
		logtest.setHardStartNum(hardStartNum);
		logtest.setHardEndSpace(hardEndSpace);
		logtest.setHardEndElectric(hardEndElectric);
		logtest.setShotNum(shotNum);
		logtest.setMT1(MT1);
		logtest.setMT2(MT2);
		logtest.setATC(ATC);
		logtest.setM702(M702);
		logtest.setM703(M703);
		logtest.setDJFC(DJFC);
		logtest.setDCA(DCA);
		logtest.setMT315S(MT315S);
		logtest.setMT315F(MT315F);
		logtest.setMT315(MT315);
		logtest.setDLT315(DLT315);
		logtest.setDLT(DLT315FM);
		logtest.setM211S(M211S);
		logtest.setM211F(M211F);
		logtest.setM212S(M212S);
		logtest.setM212F(M212F);
		logtest.setM212T(M212T);
		logtest.setMc212(MC212);
		logtest.setMLT(MLT);
		logtest.setMSN(MSN);
		logtest.setDSN(DSN);
		logtest.setMJ(MJ);
		logtest.setDAS(DAS);
		logtest.setMVS(MVS);
		logtest.setMVO(MVO);
		logtest.setMT4(MT4);
		logtest.setLBS(LBS);
		logtest.setDAFL(DAFL);
		logtest.setMAFL(MAFL);
		logtest.setDSV(DSV);
		logtest.setDFV(DFV);
		logtest.setFilename(filename);
		logtest.setMVFL(MVFL);
		logtest.setGender(gender);
		logtest.setLongitude(longitude);
		logtest.setLatitude(latitude);
		logtest.setBreakNum(BreakNum);
		logtest.setVideoQuality(videoQuality);
		logtest.setSoundQuality(soundQuality);
		logtest.setSYCM(SYCM);
		logtest.setLocation(location);
		logtest.setRM(RM);
		logtest.setMDU(MDU);
		
		// The list holds the same object it is then attached to.
		logtestList.add(logtest);
		logtest.setLogtestList(logtestList);
		
		writeLog(logtest.toString());

	}
	
	/**
	 * Same pattern as appendLogtest, but with a ClipsLogtest record appended to clipsLogTxt.txt.
	 */
	public static void appendClipsLogtest( String GetNum
			,String WOF
			,String WS
			,String GVFL
			,String UNUM
			,String USIZE
			,String SSPACE
			,String DELERR
			,String VNUM
			,String DUNUM
			,String TFER
			,String RPNUM
			,String GetStartElectric
			,String GetEndElectric
			,String ProductionNum
			,String FodderNum
			,String GetBackTime
			,String MSA
			,String MDU
			,String MixModel
			,String SaveAlbum
			,String DSN
			,String PhoneType) {
		
		ClipsLogtest logtest = new ClipsLogtest();
		  List<ClipsLogtest> logtestList = new ArrayList<ClipsLogtest>();
		logtest.setGetNum(GetNum);
		logtest.setWOF(WOF);
		logtest.setWS(WS);
		logtest.setGVFL(GVFL);
		logtest.setUNUM(UNUM);
		logtest.setUSIZE(USIZE);
		logtest.setSSPACE(SSPACE);
		logtest.setDELERR(DELERR);
		logtest.setVNUM(VNUM);
		logtest.setDUNUM(DUNUM);
		logtest.setTFER(TFER);
		logtest.setRPNUM(RPNUM);
		logtest.setGetStartElectric(GetStartElectric);
		logtest.setGetEndElectric(GetEndElectric);
		logtest.setProductionNum(ProductionNum);
		logtest.setFodderNum(FodderNum);
		logtest.setGetBackTime(GetBackTime);
		logtest.setMSA(MSA);
		logtest.setMDU(MDU);
		logtest.setMixModel(MixModel);
		logtest.setSaveAlbum(SaveAlbum);
		logtest.setDSN(DSN);
		logtest.setPhoneType(PhoneType);
		
		logtestList.add(logtest);
		logtest.setClipsLogtest(logtestList);
		
		writeClipsLog(logtest.toString());
	}
	/**
	 * 写入错误日志
	 */
	public static void writeErrorLog(String str) {
		// Each writer joins the application's log path directly to a file name with no separator,
		// so that path must end with one.
		appendToFile(str, MyApplication.getInstance().getLogPath(), "errorLogTxt.txt");
	}
	
	public static void writeLog(String str) {
		appendToFile(str, MyApplication.getInstance().getLogPath(), "logTxt.txt");
	}
	public static void writeClipsLog(String str) {
		appendToFile(str, MyApplication.getInstance().getLogPath(), "clipsLogTxt.txt");
	}
	public static void writeFailLog(String str) {
		appendToFile(str, MyApplication.getInstance().getLogPath(), "failLog.txt");
	}
	public static void appendToFile(String content, String filePath, String fileName) {
		// 确保目录和文件存在
		getOrCreateFile(filePath, fileName);
		String path = filePath + fileName;
		// The trailing comma separates successive records in the file.
		content = content + ",";
		try {
			File file = new File(path);
			// Fallback for when createDirectory could not make the directory: mkdirs here also
			// creates missing parents.
			if (!file.exists()) {
				Log.d("TestFile", "Create the file:" + path);
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			// Mode "rwd" writes content changes through to storage on each write.
			RandomAccessFile randomFile = new RandomAccessFile(file, "rwd");
			long fileLength = file.length();
			try {
				// Seeking to the current length makes the write an append.
				randomFile.seek(fileLength);
				// getBytes uses the platform default charset, which is UTF-8 on Android.
				randomFile.write(content.getBytes());
			} finally {
				randomFile.close();
			}
		} catch (Exception e) {
			// Any failure is only logged, and the record is lost.
			Log.e("TestFile", "Error on write File:" + e);
		}
	}
	// 通过指定某目录及文件名来创建文件（包括创建目录）
	public static File getOrCreateFile(String path, String name) {
		File file = null;

		// 创建目录
		createDirectory(path);

		// 创建文件
		try {
			file = new File(path + name);
			if (!file.exists()) {
				file.createNewFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return file;
	}

	// 创建目录
	public static void createDirectory(String path) {
		try {
			File dir = new File(path);
			if (!dir.exists()) {
				// mkdir creates only the last directory, so if a parent is missing it returns
				// false without any error.
				dir.mkdir();
			}
		} catch (Exception e) {
			Log.i("error:", e + "");
		}
	}
}
