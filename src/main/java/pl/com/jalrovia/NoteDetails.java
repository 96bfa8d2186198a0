/*
 * Plain holder for one stored note's values: type, address, text, dates, status, plan and
 * activity, estimation and stock data, measured quantities and sizes, and links to an order, a
 * compilation and a recommendation. The constructor copies each argument into the field of the
 * same name. NoteCompilationRecommendation reads id, adres, noteType and order from it when
 * editing a note.
 */
package pl.com.jalrovia;

public class NoteDetails {
	/**
	 * Database id of the note; edits and result intents identify the note by it.
	 */
	int id;
	int noteType;
	String noteText;
	String date;
	/**
	 * Forest address; its first 10 characters are shown as the silviculture address.
	 */
	String adres;
	String addDate;
	String editDate;
	String status;
	String plan;
	String planType;
	String planGroup;
	String activity;
	String activityDate;
	String estimation;
	String estimationYear;
	String storageNumber;
	String stock;
	String orgDocument;
	float beginQty;
	float stockQty;
	float controlQty;
	float controlLenght;
	float controlWidth;
	float controlHeight;
	int agenda;
	long order;
	long compilation;
	int recommendation;


	/**
	 * The arguments are not in field order: adres comes third, before noteText, so callers must
	 * follow this signature.
	 */
	public NoteDetails(int id, int noteType, String adres, String noteText, String date, String addDate, String editDate, String status, String plan, String planType, String planGroup, String activity, String activityDate, String estimation, String estimationYear, String storageNumber, String stock, String orgDocument, float beginQty, float stockQty, float controlQty, float controlLenght, float controlWidth, float controlHeight, int agenda, long order, long compilation, int recommendation) {
		this.id = id;
		this.noteType = noteType;
		this.adres = adres;
		this.noteText = noteText;
		this.date = date;
		this.addDate = addDate;
		this.editDate = editDate;
		this.status = status;
		this.plan = plan;
		this.planType = planType;
		this.planGroup = planGroup;
		this.activity = activity;
		this.activityDate = activityDate;
		this.estimation = estimation;
		this.estimationYear = estimationYear;
		this.storageNumber = storageNumber;
		this.stock = stock;
		this.orgDocument = orgDocument;
		this.beginQty = beginQty;
		this.stockQty = stockQty;
		this.controlQty = controlQty;
		this.controlLenght = controlLenght;
		this.controlWidth = controlWidth;
		this.controlHeight = controlHeight;
		this.agenda = agenda;
		this.order = order;
		this.compilation = compilation;
		this.recommendation = recommendation;
	}
}
