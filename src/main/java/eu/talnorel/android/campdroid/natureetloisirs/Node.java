/*
 * Holds one record in a parent/child hierarchy, linked through id and id_parent and ordered by
 * sequence. Each record carries titles, a summary, display flags, a thumbnail hash, contact
 * details, coordinates and a gallery flag. The three dates are stored as Date objects but read and
 * written as yyyyMMddHHmmss strings: setters parse the text and getters format it again. Null or
 * unparseable text becomes a null date, and a null date gives a null string back.
 */
package eu.talnorel.android.campdroid.natureetloisirs;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Node {
	
	private long id,id_parent;
	
	
	
	private String adresse,telephone;
	private Double lat,longi;
	private int sequence;
	private String titre1,titre2,resume;
	private Boolean cle_html,cle_vignette;
	private Date debut_pub,fin_pub,date_activite;
	private String vignette_sha1;
	private String date_notif;
	private Boolean has_gallery;



	/**
	 * Leaves every object field null, so getGallery, gethtml, getvignette and getDate_notif return
	 * null until a setter runs.
	 */
	public Node(){
		
	}
	
	/**
	 * The id comes after the three dates rather than first. Address, telephone and coordinates are
	 * not parameters and must be set afterwards.
	 */
	public Node(long id_parent, int sequence, String titre1, String titre2,
			String resume, Boolean cle_html,Boolean cle_vignette,
			Date debut_pub,Date fin_pub,Date date_activite,long id,
			String vignette_sha1) {	
		super();
		this.id=id;
		this.id_parent = id_parent;
		this.sequence = sequence;
		this.titre1 = titre1;
		this.titre2 = titre2;
		this.resume = resume;
		this.cle_html=cle_html;
		this.cle_vignette=cle_vignette;
		
		this.debut_pub = debut_pub;
		this.fin_pub =fin_pub;
		this.date_activite=date_activite;
		this.vignette_sha1 = vignette_sha1;
		// Starts empty rather than null here, unlike with the no-arg constructor, so callers can
		// compare it with a string without a null check.
		this.date_notif="";
		this.lat=null;
		this.longi=null;
		this.has_gallery=false;
		
	}

	
	
	
	//getters and setters
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getId_parent() {
		return id_parent;
	}

	public void setId_parent(long id_parent) {
		this.id_parent = id_parent;
	}

	public int getSequence() {
		return sequence;
	}
	
	public String getTelephone() {
		return telephone;
	}

	public String getAdresse() {
		return adresse;
	}

	public void setAdresse(String adresse) {
		this.adresse = adresse;
	}

	public void setTelephone(String tel) {
		this.telephone = tel;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public String getTitre1() {
	
		return this.titre1;
	}

	public void setTitre1(String titre1) {
		this.titre1 = titre1;
	}

	public String getTitre2() {
		return this.titre2;
	}

	public void setTitre2(String titre2) {
		this.titre2 = titre2;
		
	}
	
	
	/**
	 * Any text shorter than two characters, such as a lone "-", or no text is returned as an empty
	 * string.
	 */
	public String getResume() {
		String reponse=resume;
		// For example, "-" gives "" while "ab" is returned unchanged.
		if (resume == null || resume.length()<2){reponse="";}
		return reponse;
	}

	public void setResume(String resume) {
		this.resume = resume;
	}
	
	public Boolean gethtml() {
		return this.cle_html;
	}

	public void sethtml(Boolean cle_html) {
		this.cle_html = cle_html;
		}
	
	public Boolean getvignette() {
		return this.cle_vignette;
	}

	public void setvignette(Boolean cle_vignette) {
		this.cle_vignette = cle_vignette;
		}
	
	
	public String getDebut_pub() {
		
		//retour du format yyyyMMddHHmmss
		if (debut_pub==null) return null;
		// Formats in the default time zone, so a Date at 14:30:05 local time gives a string ending
		// in "143005".
		Format formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String s = formatter.format(debut_pub);
		return s;	  	
	}

	public void setDebut_pub(String debut_pub) {
		
		if(debut_pub==null){this.debut_pub=null;}
		else {
			
			SimpleDateFormat curFormater = new SimpleDateFormat("yyyyMMddHHmmss");
			// If the text does not fit the pattern, ParseException is caught and the field is set
			// to null. A bad string therefore erases the previous value instead of keeping it.
			try {
				this.debut_pub = curFormater.parse(debut_pub);
			} catch (ParseException e) {
				this.debut_pub=null;
			}
			
		}
	}

	/**
	 * Stores the Date directly, with no parsing and no null-on-error rule.
	 */
	public void setDate_debut_pub(Date date) {
		this.debut_pub=date;		
	}
	
	public void setDate_fin_pub(Date date) {
		this.fin_pub=date;		
	}

	
	
	/**
	 * Mirrors getDebut_pub: same 14-digit pattern, and null when no end date is set.
	 */
	public String getFin_pub() {
		if (fin_pub==null) return null;
		Format formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String s = formatter.format(fin_pub);
		return s;
	}

	public void setFin_pub(String fin_pub) {
		if(fin_pub==null){this.fin_pub=null;}
		else {
		
			SimpleDateFormat curFormater = new SimpleDateFormat("yyyyMMddHHmmss");
			// Same rule as setDebut_pub: unparseable text clears fin_pub to null.
			try {
				this.fin_pub = curFormater.parse(fin_pub);
			} catch (ParseException e) {
				this.fin_pub=null;
			}
		}
	}
	
	public void setDate_notif(String date){
		this.date_notif=date;
	}
	
	public String getDate_notif(){
		
	return this.date_notif;		
	}


	
	public String getDate_activiteFR() {
		//en francais pour affichage
		if (date_activite==null) return null;
		
		// Uses the default locale for the day name. The pattern "yyy" still prints a four-digit
		// year in full, and the literal " à " sits between the date and the HH:mm time.
		Format formatter = new SimpleDateFormat("E' 'dd/MM/yyy' à 'HH:mm");
		String s = formatter.format(date_activite);
		return s;

	}
	
	public String getDate_activite() {
		//retour du format yyyyMMddHHmmss
		if (date_activite==null) return null;
		Format formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String s = formatter.format(date_activite);
		return s;

	}
	
	public int getHeure_activite() {
		
		int heure;
		
		// The deprecated getHours reads the hour in the default time zone. The value -1 stands for
		// no activity date, since real hours are 0 to 23.
		if (date_activite!=null) heure=date_activite.getHours();
		else 
		heure=-1;
		return heure;

	}
	
	public int getMinute_activite() {
		
		int minute;
		
		// Returns -1 when there is no date, the same as getHeure_activite, so callers can tell an
		// unset time from minute 0.
		if (date_activite!=null) minute=date_activite.getMinutes();
		else 
		minute=-1;
		return minute;

	}


	public void setDate_activite(String date_activite) {
		if(date_activite==null){this.date_activite=null;}
		else {
			
			SimpleDateFormat curFormater = new SimpleDateFormat("yyyyMMddHHmmss");
			// Unparseable text clears date_activite to null, so both hour getters then return -1.
			try {
				this.date_activite = curFormater.parse(date_activite);
			} catch (ParseException e) {
				this.date_activite=null;
			}
		}
	}


	
	public String getVignette_sha1() {
		return this.vignette_sha1;
	}

	public void setVignette_sha1(String vignette_sha1) {
		
			this.vignette_sha1 = vignette_sha1;
	}
	
	
	public Double getLat() {
		
		return lat;
	}

	public void setLat(Double lat) {
		this.lat = lat;
	}
	
	public Double getLongi() {
		return longi;
	}

	public void setLongi(Double longi) {
		this.longi = longi;
	}
	
	/**
	 * Returns null for a Node built with the no-arg constructor and never given a value.
	 */
	public Boolean getGallery(){
		return has_gallery;
	}
	
	public void setGallery(Boolean has_gallery){
		this.has_gallery=has_gallery;
	}



	/**
	 * Prints the raw Date values through Date.toString rather than the yyyyMMddHHmmss form, and
	 * the stored resume rather than the filtered getResume value.
	 */
	@Override
	public String toString() {
		return "Node [id=" + id + ", id_parent=" + id_parent + ", sequence="
				+ sequence + ", titre1=" + titre1 + ", titre2=" + titre2
				+ ", resume=" + resume + ", cle_html=" + cle_html
				+ ", cle_vignette=" + cle_vignette + ", debut_pub=" + debut_pub
				+ ", fin_pub=" + fin_pub + ", date_activite=" + date_activite
				+ ", vignette_sha1=" + vignette_sha1 + ", date_notif="
				+ date_notif + ", adresse=" + adresse + ", telephone="
				+ telephone + ", lat=" + lat + ", longi=" + longi + ", has_gallery= "+has_gallery+"]";
	}

}
