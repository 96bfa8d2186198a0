/*
 * Holds an immutable description of one saved search: the selected row ids, the table, column and
 * CRS they refer to, and details of the search. It has three constructors: one for a single id,
 * one for an id array, and one with no ids.
 */
package pl.com.norveno.android.amldata;

import java.util.Date;

public class RecordSelectionInfo {
	/**
	 * Always an array when ids are given; null only through the constructor without ids.
	 */
	public final Long[] selectionId;
	public final String referencedTable;
	public final String referencedColumn;
	/**
	 * Stored as int, so a null referencedCrs argument throws NullPointerException on unboxing in
	 * any constructor.
	 */
	public final int referencedCrs;
	/*
	 * Data i czas wykonania wyszukiwania.
	 */
	public final Date selectionTimestamp;
	
	/*
	 * Krótki opis wyszukiwania (min. kilka słów).
	 */
	public final String description;
	
	/*
	 * Liczba elementów wynikowych.
	 */
	public final Integer itemsCount;

	/*
	 * Typ wyszukiwania.
	 */
	public final String searchType;

	/*
	 * Filtry zastosowane podczas wyszukiwania.
	 */
	public final String searchFilters;

	/**
	 * Wraps the single id in a one-element array, so readers can always treat selectionId as an
	 * array.
	 */
	public RecordSelectionInfo(Long selectionId, String referencedTable, String referencedColumn,
			Integer referencedCrs, Date selectionTimestamp, String description, Integer itemsCount,
			String searchType, String searchFilters) {
		this.selectionId = new Long[] { selectionId };
		this.referencedTable = referencedTable;
		this.referencedColumn = referencedColumn;
		this.referencedCrs = referencedCrs;
		this.selectionTimestamp = selectionTimestamp;
		this.description = description;
		this.itemsCount = itemsCount;
		this.searchType = searchType;
		this.searchFilters = searchFilters;
	}

	/**
	 * Stores the given array reference as it is.
	 */
	public RecordSelectionInfo(Long[] selectionId, String referencedTable, String referencedColumn,
			Integer referencedCrs, Date selectionTimestamp, String description, Integer itemsCount,
			String searchType, String searchFilters) {
		this.selectionId = selectionId;
		this.referencedTable = referencedTable;
		this.referencedColumn = referencedColumn;
		this.referencedCrs = referencedCrs;
		this.selectionTimestamp = selectionTimestamp;
		this.description = description;
		this.itemsCount = itemsCount;
		this.searchType = searchType;
		this.searchFilters = searchFilters;
	}

	/**
	 * Leaves selectionId null for a selection that carries no ids.
	 */
	public RecordSelectionInfo(String referencedTable, String referencedColumn,
			Integer referencedCrs, Date selectionTimestamp, String description, Integer itemsCount,
			String searchType, String searchFilters) {
		this.selectionId = null;
		this.referencedTable = referencedTable;
		this.referencedColumn = referencedColumn;
		this.referencedCrs = referencedCrs;
		this.selectionTimestamp = selectionTimestamp;
		this.description = description;
		this.itemsCount = itemsCount;
		this.searchType = searchType;
		this.searchFilters = searchFilters;
	}
}
