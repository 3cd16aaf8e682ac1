/*
 * Downloads a sprite tree zip and unpacks it into a .png and a .bin named baseName_version in the
 * cache directory. The file-load base class gets its master task from createMasterTask. UnzipTask
 * reports files already present through checkExistingFile and unpacks after a download in
 * finishDownload. On success it deletes the zip and files of other versions, then calls done. Each
 * unpack failure goes through fail, which removes the zip and any outputs already written and ends
 * with a task error.
 */
package rs.lib.gl.sprite;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import rs.lib.AppLog;
import rs.lib.TaskError;
import rs.lib.file.FileDownloadMasterTask;
import rs.lib.file.FileLoadTask;
import rs.lib.locale.LocaleManager;
import rs.lib.util.ObjectUtils;

public class SpriteTreeFileDownloadClientTask extends FileLoadTask {
	private String fileBaseName;
	private final int version;

	public SpriteTreeFileDownloadClientTask(String baseName, int version, String inUri, File cacheDir) {
		super(inUri, cacheDir);
		this.fileBaseName = baseName;
		this.version = version;
		setName("SpriteTreeFileDownloadClientTask()");
	}

	@Override
	protected FileDownloadMasterTask createMasterTask() {
		UnzipTask unzipTask = new UnzipTask();
		// The fallback directory is passed on so that the check for existing files can also look
		// there.
		unzipTask.setFallbackDir(fallbackDir);
		return unzipTask;
	}

	private class UnzipTask extends FileDownloadMasterTask {
		private boolean failed = false;
		public UnzipTask () {
			super(SpriteTreeFileDownloadClientTask.this.url, SpriteTreeFileDownloadClientTask.this.cacheDir);
		}

		@Override
		protected boolean checkExistingFile() {
			// Both files must exist together in the cache directory, or together in the fallback
			// directory when one is set; for example, a cached .bin with only a fallback .png
			// counts as missing.
			boolean hasFiles = true;
			String baseName = fileBaseName + "_" + version;
			String binName = baseName + ".bin";
			String pngName = baseName + ".png";
			File binFile = new File(cacheDir, binName);
			File pngFile = new File(cacheDir, pngName);
			if (!binFile.exists() || !pngFile.exists()) {
				if (fallbackDir != null) {
					binFile = new File(fallbackDir, binName);
					pngFile = new File(fallbackDir, pngName);
				}
				hasFiles = binFile.exists() && pngFile.exists();
			}
			return hasFiles;
		}

		@Override
		protected void finishDownload() {
			String zipUrl = SpriteTreeFileDownloadClientTask.this.getUri().toString();
			AppLog.log("SpriteTreeFileDownloadClientTask.onDownloadTaskFinish(), zipUrl: " + zipUrl);
			unzipFiles(zipUrl);
		}

		@Override
		protected void retryDownload(boolean manual) {
			if (failed) {
				failed = false;
			}
			downloadFile(manual);
		}

		private void unzipFiles (String zipUrl) {
			File zipFile;
			try {
				// The URI is turned into a local file path; a malformed URI fails the unpack.
				zipFile = new File(new URI(zipUrl));
			}
			catch (URISyntaxException e) {
				fail("URISyntaxException", "e...\n" + ObjectUtils.stackTraceToString(e));
				return;
			}
			ZipInputStream zis;
			try {
				zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
			}
			catch (FileNotFoundException e) {
				fail("FileNotFoundException", "zipFile=" + zipFile);
				return;
			}
			int count = 0;
			try {
				ZipEntry zipEntry;
				byte[] fileData = new byte[8192];
				boolean pngSeen = false;
				boolean binSeen = false;
				count = 0;
				// Only an entry's extension matters and its path inside the zip is ignored. A png
				// or bin seen twice fails, and a third entry of any kind fails through the count
				// check below.
				while ((zipEntry = zis.getNextEntry()) != null) {
					String inFileName = zipEntry.getName();
					int dotIndex = inFileName.lastIndexOf(".");
					if (dotIndex == -1) {
						fail("File extension not found", "inFileName=" + inFileName);
						return;
					}
					String ext = inFileName.substring(dotIndex + 1);
					if ("png".equals(ext)) {
						if (pngSeen) {
							fail("png already seen", "");
							return;
						}
						pngSeen = true;
					}
					if ("bin".equals(ext)) {
						if (binSeen) {
							fail("bin already seen", "");
							return;
						}
						binSeen = true;
					}
					// For example, the entry "atlas/tree.png" with baseName "land" and version 3
					// is written as "land_3.png".
					String outFileName = fileBaseName + "_" + version + "." + ext;

					File file = new File(cacheDir, outFileName);
					// An existing output is not overwritten; fail then deletes the outputs so that
					// a retry can write them.
					if (file.exists()) {
						fail("file already exists", "outFileName=" + outFileName);
						return;
					}
					
					AppLog.log("inFileName=" + inFileName + ", outFileName=" + outFileName);
					FileOutputStream fileOutputStream = new FileOutputStream(file);
					count++;
					if (count > 2) {
						fail("too many files", "outFileName=" + outFileName);
						return;
					}
					try {
						int n;
						// read returns -1 at the end of the current entry, so each file gets only
						// its own entry's bytes.
						while ((n = zis.read(fileData)) != -1) {
							fileOutputStream.write(fileData, 0, n);
						}
					} finally {
						// we must always close the output file
						fileOutputStream.close();
					}
				}
			}
			catch (FileNotFoundException e) {
				fail("FileNotFoundException2", "zipFile=" + zipFile);
				return;
			}
			catch (IOException e) {
				fail("ioException", "e...\n" + ObjectUtils.stackTraceToString(e));
				return;
			}
			finally {
				try {
					zis.close();
				}
				catch (IOException e) {
					fail("zis.close()", "e...\n" + ObjectUtils.stackTraceToString(e));
				}
			}

			// An empty zip leaves count at zero and fails. A zip holding, for example, a png and a
			// txt entry gets through the loop but throws below because the bin is missing.
			if (count == 0) {
				fail("No files found", "");
				return ;
			}
			File binFile = new File(cacheDir, fileBaseName + "_" + version + ".bin");
			if (!binFile.exists()) {
				throw new IllegalStateException("onFilesReady(), binFile missing, file=" + binFile);
			}
			File pngFile = new File(cacheDir, fileBaseName + "_" + version + ".png");
			if (!pngFile.exists()) {
				throw new IllegalStateException("onFilesReady(), pngFile missing, file=" + pngFile);
			}
			// The zip is deleted only after both outputs are confirmed.
			zipFile.delete();
			onFilesReady2();
		}

		private void fail(String message, String details) {
			
			String zipUrl = SpriteTreeFileDownloadClientTask.this.getUri().toString();
			
			AppLog.logSevereTagged("SpriteTreeServerLoadTask.unzipFiles(), " + message, "myZipUrl=" + zipUrl + ", " + details);
			// failed stays set until retryDownload clears it.
			failed = true;
			try {
				File file = new File(new URI(zipUrl));
				file.delete();
				File binFile = new File(cacheDir, fileBaseName + "_" + version + ".bin");
				if (binFile.exists()) {
					binFile.delete();
				}
				File pngFile = new File(cacheDir, fileBaseName + "_" + version + ".png");
				if (pngFile.exists()) {
					pngFile.delete();
				}
			}
			catch (URISyntaxException e) {
				errorFinish(new TaskError("error", LocaleManager.translate("Landscape load error") + " 2"));
				e.printStackTrace();
			}
			errorFinish(new TaskError("error", LocaleManager.translate("Landscape load error")));
		}

		private void onFilesReady2() {
			purgeOldVersions();
			complete();
		}

		private void complete () {
			done();
		}

		// Deletes files of this base name whose version index differs from the current one
		private void purgeOldVersions() {
			// listFiles returns null when the directory cannot be listed, and then nothing is
			// purged.
			File[] files = cacheDir.listFiles();
			if (files != null) {
				for (File file : files) {
					String name = file.getName();
					AppLog.log("file: " + file.getName());
					// With baseName "land" and version 3, "land_2.png" is deleted, "land_3.bin" is
					// kept and "other_1.png" is skipped. A name that starts with the base name but
					// has no number before the dot, such as "land_x.png", is logged and skipped.
					if (name.indexOf(fileBaseName) != 0) {
						continue;
					}
					String fileName = name.substring(fileBaseName.length()+"_".length());
					int dotIndex = fileName.lastIndexOf(".");
					if (dotIndex == -1) {
						AppLog.assertLabeled("Dot missing, name=" + name);
					}
					String versionIndexString = fileName.substring(0, dotIndex);
					int i;
					try {
						i = Integer.parseInt(versionIndexString);
					}
					catch (NumberFormatException e) {
						AppLog.assertLabeled("Unexpected versionIndex, name=" + name + ", versionIndexString=" + versionIndexString);
						continue;
					}
					if (version != i) {
						AppLog.log("old version file detected, name=" + name + ", purging...");
						file.delete();
					}
				}
			}
		}
	}
}
