/*
 * Carries a camera picture file through the event system and, in fallback, converts that file
 * through PictureHandler into a generated file. After fallback, getGeneratedFile returns the
 * converted output, or stays null if the picture was missing or conversion failed.
 */
package space.sdk.core.rac.events;

import java.io.File;
import java.io.IOException;

import space.sdk.core.entities.events.Event;
import space.sdk.core.rac.PictureHandler;

public class RACPictureReadyEvent implements Event<RACPictureReadyEvent> {
	private File pictureFile = null;
	private File generatedFile = null;
	private boolean isCanceled = false;

	public RACPictureReadyEvent() {
	}

	public RACPictureReadyEvent(File file) {
		pictureFile = file;
	}

	public File getPictureFile() {
		return pictureFile;
	}

	public File getGeneratedFile() {
		return generatedFile;
	}

	public void setGeneratedFile(File file) {
		generatedFile = file;
	}

	@Override
	public boolean isCanceled() {
		return isCanceled;
	}

	@Override
	public void setCanceled(boolean canceled) {
		isCanceled = canceled;
	}

	@Override
	public RACPictureReadyEvent fallback() {
		try {
			// Returns unchanged, leaving generatedFile untouched, when the picture no longer
			// exists on disk.
			if (!pictureFile.exists()) return this;
			String dir = pictureFile.getParent();
			System.out.println("Name: " + pictureFile.getName());
			String[] split = pictureFile.getName().split("\\.");
			// The base name is the text before the first dot, so "img.part.raw" yields "img".
			String name = split[0];
			// Output goes into the source file's own directory; the option string is passed
			// through as a fixed value.
			generatedFile = PictureHandler.convertToPng(dir, name, pictureFile, "-headerskip 12 2592 1944");
			return this;
		} catch (IOException e) {
			// On conversion failure the original file is still handed to handleOrginFile.
			PictureHandler.handleOrginFile(pictureFile);
			e.printStackTrace();
		}
		return this;
	}
}
