/*
 * Keeps two lists of multimedia file names, those added and those removed during a survey edit,
 * and deletes either set on request from the multimedia directory. Both lists are stored in a
 * Bundle and restored from it, so they outlive recreation of the screen.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;

import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;

public class SurveyMultimediaRemover {

	private static final String SURVEY_ADDED_MULTIMEDIA = "surveyAddedMultimedia";
	private static final String SURVEY_REMOVED_MULTIMEDIA = "surveyRemovedMultimedia";
	private ArrayList<String> removedMultimedia = new ArrayList<String>();
	private ArrayList<String> addedMultimedia = new ArrayList<String>();
	
	/**
	 * Replaces both lists; a missing Bundle or key starts that list empty, so any names held in
	 * memory are dropped.
	 */
	public void onRestoreState(Bundle inState) {
		if (inState != null && inState.containsKey(SURVEY_REMOVED_MULTIMEDIA)) {
			removedMultimedia = inState.getStringArrayList(SURVEY_REMOVED_MULTIMEDIA);
		} else {
			removedMultimedia = new ArrayList<String>();
		}
		if (inState != null && inState.containsKey(SURVEY_ADDED_MULTIMEDIA)) {
			addedMultimedia = inState.getStringArrayList(SURVEY_ADDED_MULTIMEDIA);
		} else {
			addedMultimedia = new ArrayList<String>();
		}
	}
	
	public void onSaveInstanceState(Bundle outBundle) {
		outBundle.putStringArrayList(SURVEY_REMOVED_MULTIMEDIA, removedMultimedia);
		outBundle.putStringArrayList(SURVEY_ADDED_MULTIMEDIA, addedMultimedia);
	}
	
	public void addRemovedFile(String fileName) {
		removedMultimedia.add(fileName);
	}
	
	public void addAddedFile(String fileName) {
		addedMultimedia.add(fileName);
	}
	
	public void removeRemovedFiles() {
		removeFiles(removedMultimedia);
	}
	
	public void removeAddedFiles() {
		removeFiles(addedMultimedia);
	}
	
	/**
	 * Names are resolved against the multimedia directory and files that no longer exist are
	 * skipped. The list is then cleared, so a second call deletes nothing; a null list does
	 * nothing.
	 */
	private void removeFiles(ArrayList<String> filesList) {
		if (filesList != null && filesList.size() > 0) {
			File multimmediaStorage = MultimediaStorage.getInstance().getMultimediaDir();
			for (String fileName : filesList) {
				File fileToRemove = new File(multimmediaStorage, fileName);
				if (fileToRemove.exists()) {
					fileToRemove.delete();
				}
			}
			filesList.clear();
		}
	}
}
