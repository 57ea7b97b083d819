/*
 * Holds one publication entry linked to a record through id_information, with its start and end of
 * publication, a button colour and thumbnail image bytes. The publication bounds are kept as plain
 * strings and are never parsed or checked, unlike the Date fields of Node.
 */
package eu.talnorel.android.campdroid.natureetloisirs;

public class Pub {
	
	private long id,id_information;
	private String debut_publication,fin_publication,color_button;
	private byte[] vignette;
	
	public Pub(long id, long id_information, String debut_publication,
			String fin_publication, byte[] vignette,
			String color_button) {
		super();
		this.id = id;
		this.id_information = id_information;
		this.debut_publication = debut_publication;
		this.fin_publication = fin_publication;
		this.color_button = color_button;
		// Keeps the caller's array itself, so later changes to that array show through
		// getVignette.
		this.vignette=vignette;
	}

	public Pub(){
		super();
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getId_information() {
		return id_information;
	}

	public void setId_information(long id_information) {
		this.id_information = id_information;
	}

	public String getDebut_publication() {
		return debut_publication;
	}

	public void setDebut_publication(String debut_publication) {
		this.debut_publication = debut_publication;
	}

	public String getFin_publication() {
		return fin_publication;
	}

	public void setFin_publication(String fin_publication) {
		this.fin_publication = fin_publication;
	}

	public String getColor_button() {
		return color_button;
	}

	public void setColor_button(String color_button) {
		this.color_button = color_button;
	}
	
	public byte[] getVignette() {
		 return this.vignette;
	}

	public void setVignette(byte[] vignette) {
		
			this.vignette = vignette;
	}

	
	
	/**
	 * Leaves out the thumbnail bytes, so the output stays short whatever the image size.
	 */
	@Override
	public String toString() {
		return "Pub [id=" + id + ", id_information=" + id_information
				+ ", debut_publication=" + debut_publication
				+ ", fin_publication=" + fin_publication + ", color_button="
				+ color_button + "]";
	}
	
	
	

}
