/*
 * Moves an installed app's APK between /data/app and a per-package directory on external storage,
 * running ls, chmod and ln through the RootKeeperImp shell while File calls copy and delete.
 * moveAppToSD finds the APK by package prefix, checks it is not already linked and that space
 * suffices, creates and chmods the target, copies, deletes the original and symlinks the original
 * path to the copy. moveAppToSystem reverses this when the APK is a link. Both return 1 on success
 * or a step-specific code; getNoExistsPkgNames lists packages with no matching APK.
 */
package com.drarivik.rtkeeper.logic;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 应用迁移工具类
 */
public class AppToSD {
    /**
     * 迁移应用
     * 
     * @param rootKeeper
     *            root对象
     * @param packageName
     *            包名
     * @param sdCardPath
     *            sdcard路径
     * @param extDir
     *            扩展目录
     * @return 返回状态码来表明成功失败
     */
	public int moveAppToSD(RootKeeperImp rootKeeper, String packageName, String sdCardPath, String extDir) {
	    
	    // Codes: 2 to 4 empty argument, 5 missing storage path, 6 missing app directory, 7 no
	    // matching APK, 8 APK gone, 9 already linked, 10 too little space, 11 to 15 from create,
	    // 16 copy failed, 17 delete threw, 18 symlink failed.
	    int result;
	    
        //1 参数校验
		if (TextUtils.isEmpty(packageName)) {
			result = 2;
			return result;
		}
		if (TextUtils.isEmpty(sdCardPath)) {
		    result = 3;
			return result;
		}
		if (TextUtils.isEmpty(extDir)) {
		    result = 4;
			return result;
		}
		
		//2 判断sdcard是否存在
		File sdCardFile = new File(sdCardPath);
		if (!sdCardFile.exists()) {
		    result = 5;
			return result;
		}
		
		//3 判断应用是否存在
		File dataAppFile = new File(AppToSDConstants.DATA_APP);
		if (!dataAppFile.exists()) {
			result = 6;
			return result;
		}
		// Besides finding the name, getApkName tries to delete all other matches but the one it
		// returns.
		String apkName = getApkName(dataAppFile, packageName);
		if (TextUtils.isEmpty(apkName)) {
			result = 7;
			return result;
		}
		File appApkFile = new File(dataAppFile, apkName);
		if (!appApkFile.exists()) {
			result = 8;
			return result;
		}
		// An error while running ls also reads as linked, so a failed check yields 9 instead of a
		// move.
		if (isLinkFile(rootKeeper, appApkFile, extDir)) {
		    result = 9;
			return result;
		}
		
		//4 判断空间是否足够存放迁移的应用
		long appApkFileLength = appApkFile.length();
		long freeSize = getFreeSize(sdCardFile);
		// Equal sizes fail too, and getFreeSize returns 0 when StatFs cannot be built, so then any
		// APK, even an empty one, gives 10; 5000 bytes against 5000 free also gives 10.
		if (appApkFileLength >= freeSize) {
		    result = 10;
			return result;
		}
		
        // For storage path /mnt/sdcard, extDir apps, package com.x and APK com.x-2.apk the target
        // is /mnt/sdcard/apps/com.x/com.x-2.apk.
        File extAppApkFile = new File(sdCardFile.getAbsolutePath() + File.separator + extDir + File.separator + packageName + File.separator + appApkFile.getName());
		
		//5 创建扩展目录及文件，并设置权限
		int createCode = create(rootKeeper, extAppApkFile);
		if (createCode != 1) {
			return createCode;
		}
		
		//6 将app应用复制
		boolean isCopySuccess = copy(appApkFile, extAppApkFile);
		if (!isCopySuccess) {
		    result = 16;
			return result;
		}
		
		//7 删除app目录文件,并做映射
		result = 17;
		try {
			appApkFile.delete();
		} catch (Exception ignore) {
		    return result;
		}
		boolean isLinkSuccess = link(rootKeeper, appApkFile, extAppApkFile);
		if (!isLinkSuccess) {
			result = 18;
			return result;
		}
		
		//成功
		result = 1;
		return result;
	}
	
	/**
	 * 获得应用安装包的名字，有多个时删除较旧的安装包
	 * 
	 * @param dataAppFile 应用目录文件
	 * @param packageName 包名
	 * @return 返回应用安装包的名字
	 */
	private String getApkName(File dataAppFile, String packageName) {
	    String[] names = dataAppFile.list();
	    if (names == null || names.length <= 0) {
	        return AppToSDConstants.EMPTY;
	    }
	    List<String> appNames = new ArrayList<String>();
	    for (String name : names) {
	    	// Prefix match on the package name plus a hyphen, so com.x matches com.x-1.apk but not
	    	// com.xy-1.apk.
	    	if (name.startsWith(packageName + AppToSDConstants.MIDDLE_LINE)) {
	    		appNames.add(name);
	    	}
	    }
	    if (appNames.size() > 0) {
	    	if (appNames.size() == 1) {
	    		return appNames.get(0);
	    	} else {
	    		// Sorted in plain string order and only the last kept: for com.x-2.apk and
	    		// com.x-1.apk, com.x-1.apk is deleted and com.x-2.apk returned; delete failures
	    		// are ignored.
	    		Collections.sort(appNames);
	    		for (int i = 0; i < appNames.size() - 1; i++) {
	    			try {
						File apkFile = new File(dataAppFile, appNames.get(i));
						if (apkFile.exists()) {
							apkFile.delete();
						}
					} catch (Exception e) {
						//do nothing
					}
	    		}
	    		return appNames.get(appNames.size() - 1);
	    	}
	    } else {
	    	return AppToSDConstants.EMPTY;
	    }
	}
	
	/**
	 * 判断是否是映射文件
	 * 
	 * @param rootKeeper root对象
	 * @param sourceFile 被判断的文件
	 * @param extDir 扩展目录名
	 * @return 判断是否是映射文件，执行出错时视为映射文件
	 */
	private boolean isLinkFile(RootKeeperImp rootKeeper, File sourceFile, String extDir) {

		try {
			List<String> result = new ArrayList<String>();
			// ls -l prints a symlink's target after an arrow, so an output line containing
			// /extDir/ marks the file as linked; empty output means not linked.
			String cmd = String.format(AppToSDConstants.LS, quoteShellArg(sourceFile.getAbsolutePath()));
			rootKeeper.execSh(cmd, result);
			if (result.size() > 0) {
				for (String string : result) {
					if (string.contains(File.separator + extDir + File.separator)) {
						return true;
					}
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			return true;
		}
		
		return false;
	}
	
	 /**
     * 创建扩展目录及文件，并设置权限
     * 
     * @param rootKeeper root对象
     * @param extAppApkFile 扩展文件
     * @return 返回状态码
     */
	private int create(RootKeeperImp rootKeeper, File extAppApkFile) {
		int result;
		// An existing parent has its files removed but keeps its mode, with 11 only if removal
		// throws; a new parent gets 755 via root chmod, with 12 only on a thrown mkdirs and 13 on
		// a nonzero chmod exit.
		File extAppParentFile = extAppApkFile.getParentFile();
		if (extAppParentFile.exists()) {
			result = 11;
			try {
				deleteFiles(extAppParentFile);
			} catch (Exception ignore) {
				 return result;
			}
		} else {
			result = 12;
			try {
				extAppParentFile.mkdirs();
			} catch (Exception ignore) {
				 return result;
			}
			boolean isDirPermissionsSuccess = setPermissions(rootKeeper, AppToSDConstants.R_X_PERMISSIONS, extAppParentFile.getAbsolutePath());
			if (!isDirPermissionsSuccess) {
				result = 13;
				return result;
			}
		}
		
		// A false return from createNewFile is not checked; only an exception gives 14, and a
		// failed chmod on the file gives 15.
		result = 14;
		try {
			extAppApkFile.createNewFile();
		} catch (Exception ignore) {
			 return result;
		}
		boolean isFilePermissionsSuccess = setPermissions(rootKeeper, AppToSDConstants.R_X_PERMISSIONS, extAppApkFile.getAbsolutePath());
		if (!isFilePermissionsSuccess) {
			result = 15;
			return result;
		}
		
		result = 1;
		return result;
	}

	/**
	 * 删除文件
	 * 
	 * @param file 需要删除的文件
	 */
	private void deleteFiles(File file) {
		// Removes files recursively but never deletes a directory, so the tree of now-empty
		// directories remains.
		if (file != null && file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File files[] = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					deleteFiles(files[i]);
				}
			}
		}
	}
	
	 /**
     * 设置路径为指定的权限
     * 
     * @param rootKeeper root对象
     * @param permissions 权限字符串
     * @param src 需要设置的路径
     * @return 返回成功或失败
     */
	private boolean setPermissions(RootKeeperImp rootKeeper, String permissions, String src) {
		try {
			// Builds e.g. chmod '755' '/data/app/com.x-2.apk' and counts only exit code 0 as
			// success; any exception gives false.
			String cmd = String.format(AppToSDConstants.CHMOD, quoteShellArg(permissions), quoteShellArg(src));
			int resultCode = rootKeeper.execRc(cmd);
			if (resultCode == 0) {
				return true;
			}
		} catch (Exception ignore) {

		}
		return false;
	}
	
	/**
	 * 拷贝文件
	 * 
	 * @param sourceFile 需要拷贝的文件
	 * @param targetFile 拷贝后的目标文件
	 * @return 返回拷贝结果
	 */
	private boolean copy(File sourceFile, File targetFile) {
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;

		try {
			fis = new FileInputStream(sourceFile);
			bis = new BufferedInputStream(fis);
			fos = new FileOutputStream(targetFile);
			bos = new BufferedOutputStream(fos);
			int temp = 0;
			// Copies in 5120-byte chunks; on failure the partly written target stays as written.
			byte[] buff = new byte[1024 * 5];
			while ((temp = bis.read(buff)) != -1) {
				bos.write(buff, 0, temp);
			}
			bos.flush();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			// Each close has its own try so one failing close does not skip the rest; closing an
			// already closed stream has no effect.
			try {
				if (bos != null) {
					bos.close();
				}
			} catch (Exception ignore) {
			}
			try {
				if (bis != null) {
					bis.close();
				}
			} catch (Exception ignore) {
			}
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception ignore) {
			}
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception ignore) {
			}
		}
	}
	/**
	 * 建立二者之间的映射关系
	 * 
	 * @param rootKeeper root对象
	 * @param sourceFile 映射文件1
	 * @param targetFile 映射文件2
	 * @return 返回是否映射成功
	 */
	private boolean link(RootKeeperImp rootKeeper, File sourceFile, File targetFile) {
		try {
			// ln -s takes the target first, so the link is made at the original /data/app path and
			// points at the copy on external storage.
			String cmd = String.format(AppToSDConstants.LN, quoteShellArg(targetFile.getAbsolutePath()), quoteShellArg(sourceFile.getAbsolutePath()));
			int result = rootKeeper.execRc(cmd);
			if (result == 0) {
				return true;
			}
		} catch (Exception ignore) {

		}
		return false;
	}

	/**
	 * 将参数用单引号包裹，作为单个shell参数
	 *
	 * @param arg 参数
	 * @return 包裹后的参数
	 */
	private static String quoteShellArg(String arg) {
		// a'b becomes 'a'\''b': the quote is closed, an escaped quote added and the quote
		// reopened, so the shell sees one word.
		return "'" + arg.replace("'", "'\\''") + "'";
	}
    
	public List<String> getNoExistsPkgNames(List<String> packageNames) {
		List<String> noExistsPackageNames = new ArrayList<String>();
		
		// Returns an empty list for null or empty input and also when /data/app is missing, so
		// then no package is reported absent; getApkName may delete extra matching APKs along the
		// way.
		if (packageNames == null || packageNames.size() <= 0) {
			return noExistsPackageNames;
		}
		
		File dataAppFile = new File(AppToSDConstants.DATA_APP);
		if (dataAppFile.exists()) {
			for (String packageName : packageNames) {
				String apkName = getApkName(dataAppFile, packageName);
				if (TextUtils.isEmpty(apkName)) {
					noExistsPackageNames.add(packageName);
				}
			}
		}
		
		return noExistsPackageNames;
	}

	public int moveAppToSystem(RootKeeperImp rootKeeper, String packageName, String sdCardPath, String extDir) {
	    
	    int result;
	    
        //1 参数校验
		if (TextUtils.isEmpty(packageName)) {
			result = 2;
			return result;
		}
		if (TextUtils.isEmpty(sdCardPath)) {
		    result = 3;
			return result;
		}
		if (TextUtils.isEmpty(extDir)) {
		    result = 4;
			return result;
		}
		
		//2 判断sdcard是否存在
		File sdCardFile = new File(sdCardPath);
		if (!sdCardFile.exists()) {
		    result = 5;
			return result;
		}
		
		//3 判断应用是否存在
		File dataAppFile = new File(AppToSDConstants.DATA_APP);
		if (!dataAppFile.exists()) {
			result = 6;
			return result;
		}
		String apkName = getApkName(dataAppFile, packageName);
		if (TextUtils.isEmpty(apkName)) {
			result = 7;
			return result;
		}
		File appApkFile = new File(dataAppFile, apkName);
		if (!appApkFile.exists()) {
			result = 8;
			return result;
		}
		// A non-link APK counts as already in system storage: leftover files under the external
		// package directory are removed and 1 returned. A failing ls counts as linked and
		// continues below.
		if (!isLinkFile(rootKeeper, appApkFile, extDir)) {
		    
		    File extAppParentFile = new File(sdCardFile.getAbsolutePath() + File.separator + extDir + File.separator + packageName);
		    if (extAppParentFile.isDirectory()) {
		    	deleteFiles(extAppParentFile);
		    }
		    
		    result = 1;
		    return result;
		}
		
		File extAppApkFile = new File(sdCardFile.getAbsolutePath() + File.separator + extDir + File.separator + packageName + File.separator + appApkFile.getName());
		// Here 9 means the external copy is missing, unlike 9 in moveAppToSD.
		if (!extAppApkFile.exists()) {
		    result = 9;
			return result;
		}
		
		// Space is checked on the data partition, with the same >= rule and 0 on a StatFs failure.
		File dataDirectory = Environment.getDataDirectory();
		long freeSize = getFreeSize(dataDirectory);
		long appApkFileLength = extAppApkFile.length();
		if (appApkFileLength >= freeSize) {
		    result = 10;
			return result;
		}
		
		// Deleting the symlink removes the link itself, not the external copy; 11 marks an
		// exception from delete, 12 one from createNewFile.
		result = 11;
		try {
			appApkFile.delete();
			
			result = 12;
			appApkFile.createNewFile();
		} catch (Exception ignore) {
		    return result;
		}
		
		
		boolean isPermissionsSuccess = setPermissions(rootKeeper, AppToSDConstants.R_X_PERMISSIONS, appApkFile.getAbsolutePath());
		if (!isPermissionsSuccess) {
			result = 13;
			return result;
		}
		
		boolean isCopySuccess = copy(extAppApkFile, appApkFile);
		if (!isCopySuccess) {
		    result = 14;
			return result;
		}
		
		// Only files under the external package directory are removed, directories stay, and 15
		// arises only if removal throws.
		result = 15;
		try {
			deleteFiles(extAppApkFile.getParentFile());
		} catch (Exception ignore) {
		    return result;
		}
		
		result = 1;
		return result;
	}
	
	private long getFreeSize(File file) {
		long freeSize = 0;
		StatFs fs = null;
		try {
			fs = new StatFs(file.getPath());
		} catch (Exception ignore) {

		}

		// Takes the smaller of available and total bytes; e.g. 1000 available blocks of 4096 bytes
		// give 4096000. A path StatFs rejects gives 0.
		if (fs == null) {
			return 0;
		} else {
			long totalBlocks = getBlockCount(fs);
			long availableBlocks = getAvailableBlocks(fs);
			long blockSize = getBlockSize(fs);
			long totalSize = totalBlocks * blockSize;
			long availableSize =  availableBlocks * blockSize;
			freeSize = availableSize < totalSize ? availableSize : totalSize;
		}
		return freeSize;
	}
	
	private long getBlockCount(StatFs fs) {
		// Before API 18 only the int getter exists; from 18 on getBlockCountLong is looked up by
		// reflection, falling back to the int getter if lookup or invocation fails.
		// getAvailableBlocks and getBlockSize follow the same pattern.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return fs.getBlockCount();
		} else {
			Method method = null;
			try {
				method = fs.getClass().getMethod("getBlockCountLong");
			} catch (NoSuchMethodException ignore) {

			}
			if (method == null) {
				return fs.getBlockCount();
			} else {
				try {
					return (Long) method.invoke(fs);
				} catch (Exception e) {
					return fs.getBlockCount();
				}
			}
		}
	}

	private long getAvailableBlocks(StatFs fs) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return fs.getAvailableBlocks();
		} else {
			Method method = null;
			try {
				method = fs.getClass().getMethod("getAvailableBlocksLong");
			} catch (Exception ignore) {

			}
			if (method == null) {
				return fs.getAvailableBlocks();
			} else {
				try {
					return (Long) method.invoke(fs);
				} catch (Exception e) {
					return fs.getAvailableBlocks();
				}
			}

		}
	}

	private long getBlockSize(StatFs fs) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return fs.getBlockSize();
		} else {
			Method method = null;
			try {
				method = fs.getClass().getMethod("getBlockSizeLong");
			} catch (NoSuchMethodException ignore) {

			}
			if (method == null) {
				return fs.getBlockSize();
			} else {
				try {
					return (Long) method.invoke(fs);
				} catch (Exception e) {
					return fs.getBlockSize();
				}
			}
		}
	}
}
