package jp.valdelix.sdk.common.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.zip.CRC32;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpResponseHandler;

/**
 * This class defines storage manager for Valdelix's common resource.
 */
public class StorageFileManager {

	// cacheDir
	private static boolean _isInitialized = false;
	/**
	 * Stays null until Initialize() finds a context. It has no trailing slash, so callers join
	 * names with "/".
	 */
	private static String _cacheDirPath = null;
	/**
	 * This is appended to the parent of the files directory, so the cache directory sits beside
	 * "files", e.g. "/data/data/pkg/files" gives "/data/data/pkg/ValdelixCacheDir".
	 */
	private static final String _cachePath = "/ValdelixCacheDir/";
	// cache control
	private static final String _cacheControlFile = "cacheindex.txt";
	/**
	 * Measured in seconds, because expiry is compared with epoch milliseconds divided by 1000:
	 * 60*60*24*10 = 864000, which is ten days.
	 */
	private static final long _cacheExpireTerm = 60 * 60 * 24 * 10;
	/**
	 * In-memory index, mirrored to cacheindex.txt by saveCacheFileInfo and replaced when
	 * Initialize loads the file.
	 */
	private static List<CacheFileInfo> cacheFileInfoList = new ArrayList<CacheFileInfo>();

	// debug
	private static final boolean _debug = false;

	/**
	 * check if Initizlized.
	 * @return true if is initialized
	 */
	public static boolean isInitialized() {
		return _isInitialized;
	}

	/**
	 * get cache dir.
	 * @return String
	 */
	public static String getCacheDirPath() {
		return _cacheDirPath;
	}

	/**
	 * check Is Debug.
	 * @return boolean
	 */
	public static boolean IsDebug() {
		return _debug;
	}

	/**
	 * getstorage manager.
	 * @return storage manager instance
	 */
	public static StorageFileManager getInstance() {
		return instance;
	}

	/**
	 * constructor of storage manager.
	 */
	private StorageFileManager() {
	}

	/**
	 * Needed because CacheFileInfo is a non-static inner class and has to be created through an
	 * outer instance.
	 */
	private final static StorageFileManager instance = new StorageFileManager();

	/**
	 * Class: CacheFileInfo
	 * this class define the information for the cache file.
	 */
	public class CacheFileInfo {

		/*
		 * path of cached file.
		 */
		public String cacheFilePath = "path";
		/*
		 * cache url of the external source.
		 */
		public String originalUrl = "url";
		/*
		 * expiration time.
		 */
		public long expirationTime = 0;
		/*
		 * file size.
		 */
		public long filesize = 0;
		/*
		 * checksum.
		 */
		public String checksum = "sum";

		/**
		 * default constuctor for cache description.
		 */
		public CacheFileInfo() {
		}
		/**
		 * default constuctor for cache description.
		 * @param path - first param, is the cache file path.
		 * @param orgpath - second param, is the cache file orignal path
		 * @param url - third param, is the origin url.
		 * @param expire - fourth param, is the expire time.
		 * @param size - the size of the file.
		 * @param sum - the check sum of the file.
		 */
		public CacheFileInfo(String path, String orgpath, String url, long expire, long size, String sum) {
			this.cacheFilePath = path;
			this.originalUrl = url;
			this.expirationTime = expire;
			this.filesize = size;
			this.checksum = sum;
		}
	}

	/**
	 * Initializes storage manager.
	 */
	public static void Initialize() {
		if (_isInitialized == false) {
			Context _context = ValdelixSettings.getContext();
			if (_context != null && _context.equals("") == false) {
				File dir = new File(_context.getFilesDir().getParent() + _cachePath);
				LogUtils.debug("StorageFileManager path:" + (_context.getFilesDir().getParent() + _cachePath));
				if (dir != null) {
					_cacheDirPath = dir.getPath();
					if (dir.exists() == false) {
						dir.mkdirs();
						LogUtils.debug("########## StorageFileManager Dir Create. ##########");
					}
					// The flag has to be set before the index load below, because getCacheFileInfo
					// returns null while uninitialized.
					_isInitialized = true;
				}
				// cache index load
				cacheFileInfoList = getCacheFileInfo();
			}
			else {
				return;
			}
		}
		else {
			return;
		}
	}

	/**
	 * Gets the directory path of cache file.
	 * @return the root path of cache directory.
	 */
	public static String getCacheDir() {
		return _cacheDirPath;
	}

	/**
	 * Gets formatting of CacheFileInfo.
	 * @param cinfo CacheFileInfo to be formatted.
	 * @return a formatted String.
	 */
	private static String formatting(CacheFileInfo cinfo) {
		return (cinfo.originalUrl.replaceAll("::", "%_:_:_%") + "::"
				+ cinfo.cacheFilePath.replaceAll("::", "%_:_:_%") + "::"
				+ cinfo.expirationTime + "::"
				+ cinfo.filesize + "::"
				+ cinfo.checksum);
	}

	/**
	 * Gets the CacheFileInfo from the given string.
	 * @param formatted_string is the string to be sliced.
	 * @return sliced CacheFileInfo.
	 */
	private static CacheFileInfo deformatting(String formatted_string) {
		// split drops trailing empty strings, so an empty checksum gives four fields and the line
		// is skipped like any other malformed one.
		String[] args = formatted_string.split("::");
		if (args.length != 5) {
			return null;
		}
		else {
			args[0] = args[0].replaceAll("%_:_:_%", "::");
			args[1] = args[1].replaceAll("%_:_:_%", "::");
			CacheFileInfo cinfo = getInstance().new CacheFileInfo();
			cinfo.originalUrl = args[0];
			cinfo.cacheFilePath = args[1];
			cinfo.expirationTime = Long.parseLong(args[2]);
			cinfo.filesize = Long.parseLong(args[3]);
			cinfo.checksum = args[4];
			return cinfo;
		}
	}

	/**
	 * Gets CacheFileInfo List.
	 * @return List of CacheFileInfo.
	 */
	public static List<CacheFileInfo> getCacheFileInfo() {
		// Returns null before initialization. An unreadable or missing index gives an empty list
		// instead.
		if (isInitialized() == false) {
			return null;
		}
		else {
			List<CacheFileInfo> cacheFileInfoList = new ArrayList<CacheFileInfo>();

			// Reads and rewrites of the index file lock the same constant string, so they never
			// interleave with each other.
			synchronized (StorageFileManager._cacheControlFile) {
				try {
					File f  = new File(getCacheDir() + "/" + _cacheControlFile);

					if (f.canRead() == false) {
						return cacheFileInfoList;
					}
					else{
						BufferedReader rb = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
						String buf;
						try {
							while ((buf = rb.readLine()) != null) {
								CacheFileInfo cinfo = deformatting(buf);
								if(cinfo != null) {
									// Only positive times in the past count as expired. Entries
									// with 0 or -1 are kept, and expired ones are left out of the
									// result along with an attempt to delete their file.
									if (cinfo.expirationTime > 0 && cinfo.expirationTime < (new Date().getTime() / 1000)) {
										File cf  = new File(getCacheDir() + "/" + cinfo.cacheFilePath);
										if (f.exists()) {
											cf.delete();
										}
										continue;
									}
									else {
										cacheFileInfoList.add(cinfo);
									}
								}
							}
							rb.close();
						}
						catch (FileNotFoundException e) { }
						catch (IOException e) { }
					}
				}
				catch (FileNotFoundException e) { }
				catch (IOException e) { }
			}
			return cacheFileInfoList;
		}
	}

	/**
	 * Save CacheFileInfo.
	 * @param cacheFileInfoList List of CacheFileInfo.
	 * @return <code>true</code>|<code>false</code>
	 */
	private static boolean saveCacheFileInfo(List<CacheFileInfo> cacheFileInfoList) {
		// An empty list returns false without opening the file, so the previous index stays on
		// disk.
		boolean result = false;

		if (isInitialized() == false) {
			return result;
		}
		else if(cacheFileInfoList.size() <= 0) {
			return result;
		}
		else {
			synchronized (StorageFileManager._cacheControlFile) {
				try {
					File f = new File(getCacheDir() + "/" + _cacheControlFile);
					// FileOutputStream truncates the file, so the whole index is rewritten from
					// the given list.
					BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f)));
					for(CacheFileInfo cacheFileInfo : cacheFileInfoList) {
						// Entries whose file is gone are left out of the file but stay in the
						// in-memory list.
						if (checkStoragefile("/" + cacheFileInfo.cacheFilePath) == false) {
							LogUtils.debug("########## cacheFile not exists : " + getCacheDir() + "/" + cacheFileInfo.cacheFilePath);
							continue;
						}
						else {
							long time = new Date().getTime() / 1000;
							if (cacheFileInfo.expirationTime > 0 && cacheFileInfo.expirationTime < time) {
								LogUtils.debug("########## cacheFile expired : " + getCacheDir() + "/" + cacheFileInfo.cacheFilePath);
								if (checkStoragefile("/" + cacheFileInfo.cacheFilePath)) {
									File file = new File(getCacheDir() + "/" + cacheFileInfo.cacheFilePath);
									if (file.delete()) {
										LogUtils.debug("########## cacheFile expired file deleted : " + getCacheDir() + "/" + cacheFileInfo.cacheFilePath);
									}
									else {
										LogUtils.debug("########## cacheFile expired file delete unknown error : " + getCacheDir() + "/" + cacheFileInfo.cacheFilePath);
									}
								}
								continue;
							}
							else {
						    	bw.write(formatting(cacheFileInfo));
						    	bw.newLine();
							}
						}
					}
					bw.close();
					result = true;
				}
				catch (FileNotFoundException e) { }
				catch (IOException e) { }
			}
		}
		return result;
	}

	/**
	 * Update CacheFileInfo.
	 * @param cacheFileInfo CacheFileInfo.
	 * @return <code>true</code>|<code>false</code>
	 */
	private static synchronized boolean updateCacheFileInfo(CacheFileInfo cacheFileInfo) {
		// Replaces every entry with the same URL, or appends the entry if none matches, then
		// persists. The return value is the save result, not whether a match was found.
		boolean result = false;

		if (isInitialized() == false) {
			return result;
		}
		else {
			ListIterator<CacheFileInfo> ite = StorageFileManager.cacheFileInfoList.listIterator();
			while(ite.hasNext()) {
				CacheFileInfo cinfo = ite.next();
				if (cacheFileInfo.originalUrl.equals(cinfo.originalUrl)) {
					ite.set(cacheFileInfo);
					result = true;
				}
			}
			if (result == false) {
				StorageFileManager.cacheFileInfoList.add(cacheFileInfo);
			}
			return saveCacheFileInfo(StorageFileManager.cacheFileInfoList);
		}
	}

	/**
	 * Class: StorageManagerHandler
	 * this class define the storage manager handler and when the download is failed,
	 * or when the file op is finished.
	 */
	public interface StorageManagerHandler {
		/** Called when the request has failed.
   	 	* @param originalUrl - when the request has failed, the inparam is the handler will send the original url.
   	 	*/
		public void onFailed(String originalUrl, Exception e);
		/** Called when the request has finished.
	   	 * @param originalUrl - when the request has finished, the input variable will send the original url,
	   	 * which equals to the url and could be diffrent from real file path.
		 * @param filePath - when the request has finished, the ststemp will send the file's real path.
	   	 */
		public void onFinished(String originalUrl, String filePath);
	}

	/**
	 * get File from the server or the cache folder.
	 * @param url the file resource url to be downloaded from server and stored into cache directory.
	 * @param path file name and path.
	 * @param handler call back hadler.
	 */
	public static void getFile(final String url, final String path, final StorageManagerHandler handler) {
		// Runs on a new thread each time, so handler callbacks never arrive on the caller's
		// thread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				getFile_main(url, path, handler);
			}
		});
		thread.start();
	}

	/**
	 * get file's main procedure, if get file from web,
	 * this method will download the file.
	 * @param url the file resource url to be downloaded from server and stored into cache directory.
	 * @param path file name and path.
	 * @param handler call back hadler.
	 */
	private static void getFile_main(final String url, final String path, final StorageManagerHandler handler) {

		if (isInitialized() == false) {
			if (handler != null) {
				handler.onFailed(url, new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
			}
			return;
		}
		else {
			// The entry returned is the live object in the index, so changes to its expirationTime
			// below take effect in memory before updateCacheFileInfo saves them. The file is read
			// at the given path, but success reports the stored cacheFilePath.
			CacheFileInfo cinfo = cacheFileExists(url);
			//cacheがあるか確認
			if (cinfo != null && cinfo.expirationTime > (new Date().getTime() / 1000)) {
				LogUtils.debug("########## CACHEPATH : " + getCacheDir() + "/" + path);
				File f = new File(getCacheDir() + "/" + path);
				if (f.exists() == true && f.canRead() == true) {
		     		byte bimage[] = new byte[1024];
			     	try {
			     		FileInputStream fis = new FileInputStream(getCacheDir() + "/" + path);
			     		ByteArrayOutputStream baos = new ByteArrayOutputStream();

			     		while(true) {
			     			int size = fis.read(bimage);
			     			// read() returns -1 at end of stream, which ends the copy.
			     			if(size <= 0) {
			     				break;
				     		}
			     		    baos.write(bimage, 0, size);
			     		}

		     			baos.close();
		     			fis.close();
		     			bimage = baos.toByteArray();
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				    CRC32 crc = new CRC32();
				    long len = bimage.length;
				    crc.update(bimage, 0, (int)len);
				    String sum = String.valueOf(crc.getValue());
				    long size = f.length();
				    // The stored checksum is the decimal CRC32 written by onSuccessBin. Setting
				    // expirationTime to 0 makes the retry take the download branch, since 0 is
				    // neither in the future nor -1.
				    if(size !=  cinfo.filesize || !sum.equals(cinfo.checksum)){
						LogUtils.debug("########## cache file broken : " + getCacheDir() + "/" + path);
						cinfo.expirationTime = 0;
						updateCacheFileInfo(cinfo);
						getFile_main(url, path, handler);
						return;
				    }
					// Each cache hit pushes expiry ten days past now, so an entry that keeps being
					// used never expires.
					cinfo.expirationTime = (new Date().getTime() / 1000) + _cacheExpireTerm;
					updateCacheFileInfo(cinfo);
					if (handler != null) {
						handler.onFinished(cinfo.originalUrl, getCacheDir() + "/" + cinfo.cacheFilePath);
					}
				}
				else {
					LogUtils.debug("########## cache file not exists : " + getCacheDir() + "/" + path);
					cinfo.expirationTime = 0;
					updateCacheFileInfo(cinfo);
					getFile_main(url, path, handler);
				}
			}
			else if(cinfo != null && cinfo.expirationTime == -1){
				try {
					Thread.sleep(3);
					getFile_main(url, path, handler);
				}
				catch (InterruptedException e) {
					if (handler != null) {
						handler.onFailed(url, new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
					}
				} catch (Exception e) {
					if (handler != null) {
						handler.onFailed(url, new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NETWORK_ERROR));
					}
				}
			}
			else {
				ValdelixHttpResponseHandler getHandler = new ValdelixHttpResponseHandler() {
					@Override
					protected void onSuccess(String responseBody) {
						// A text response produces neither onFinished nor onFailed for the
						// handler.
						LogUtils.debug("########## Error: successed response not equals byte");
					}

					/* (非 Javadoc)
					 * @see jp.valdelix.sdk.common.network.ValdelixHttpResponseHandler#onFailure(java.lang.Throwable, java.lang.String)
					 */
					@Override
					protected void onFailure(Throwable e, String responseBody) {
						if (handler != null) {
							handler.onFailed(url, new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NETWORK_ERROR));
						}
					}

					/* (非 Javadoc)
					 * @see jp.valdelix.sdk.common.network.ValdelixHttpResponseHandler#onSuccessBin(byte[])
					 */
					@Override
					protected void onSuccessBin(byte[] responseBody) {
						// The CRC covers the received bytes, which the cache-hit path later
						// recomputes from the file.
						long len = responseBody.length;
					    CRC32 crc = new CRC32();
					    crc.update(responseBody, 0, (int)len);
					    File file = new File(getCacheDir() + "/" + path);
					    // The path may contain subdirectories, which must exist before the file
					    // can be opened.
					    File dir = file.getParentFile();
					    if (dir.exists() == false) {
					    	dir.mkdirs();
					    }
					    FileOutputStream outStream;
					    boolean result = true;
				    	try {
							outStream = new FileOutputStream(file);
							outStream.write(responseBody);
							outStream.flush();
					        outStream.close();
						} catch (FileNotFoundException e) {
							result = false;
							if (handler != null) {
								handler.onFailed(url, e);
							}
						} catch (IOException e) {
							result = false;
							if (handler != null) {
								handler.onFailed(url, e);
							}
						}

						if (result == false) {
							// 書き込み失敗は onFailed で通知済み (キャッシュに登録しない)
							return;
						}
						else {
							CacheFileInfo cinfo = getInstance().new CacheFileInfo();
							cinfo.originalUrl = url;
							cinfo.cacheFilePath = path;
							cinfo.expirationTime = (new Date().getTime() / 1000) + _cacheExpireTerm;
							cinfo.filesize = file.length();
							cinfo.checksum = String.valueOf(crc.getValue());
							updateCacheFileInfo(cinfo);
							if (handler != null) {
								handler.onFinished(cinfo.originalUrl, getCacheDir() + "/" + cinfo.cacheFilePath);
							}
						}
					}
				};

				// レスポンスはbyteの想定
				ValdelixHttpClient httpClient = ValdelixHttpClient.getValdelixHttpClientInstance(ValdelixConstsForSDK.SdkType.SDK_VALDELIX);
				httpClient.get(url, null, false, getHandler, true);
			}
			return;
		}
	}

	/**
	 * check if cache exist with URL.
	 * @param url file path used to input he server.
	 * @return CacheFileInfo,info of the cache with same url,if not exist return null.
	 */
	public static synchronized CacheFileInfo cacheFileExists(String url) {
		// Returns the first entry whose URL matches exactly, or null.
		if (isInitialized() == false) {
			return null;
		}
		else {
			Iterator<CacheFileInfo> ite = cacheFileInfoList.iterator();
			while(ite.hasNext()) {
				CacheFileInfo cinfo = ite.next();
				if (cinfo.originalUrl.equals(url)) {
					return cinfo;
				}
			}
			return null;
		}
	}

	/**
	 * Gets the storage path of Valdelix SDK.
	 * @return Storage path.
	 */
		public String getStoragePath() {
		// Returns the app's files directory, not the cache directory. The result is null when
		// there is no context or the canonical path cannot be resolved.
		Context _context = ValdelixSettings.getContext();
		if (_context == null) {
			return null;
		}
		else {

			String apath = null;
			try {
				apath = ValdelixSettings.getContext().getFilesDir().getCanonicalPath();
			} catch (IOException e) {
				LogUtils.printStackTrace(e);
			}

			return apath;
		}
	}

	/**
	 * check if the file is in the cache dirctory and exist.
	 * @param name file path and cache name.
	 * @return boolean,true if exist, false if not.
	 */
	public static boolean checkStoragefile(String name) {
		// The name must begin with "/", because the cache directory path has no trailing slash.
		File file = new File(getCacheDir() + name);
		return file.exists();
	}
}
