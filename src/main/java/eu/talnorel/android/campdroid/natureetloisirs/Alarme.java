/*
 * Alarme is a value object that pairs an id with a date. equals and hashCode use both fields, but
 * compareTo orders by date alone. Two alarms with the same time and different ids therefore
 * compare as 0 while equals returns false.
 */
package eu.talnorel.android.campdroid.natureetloisirs;

import java.util.Date;

public class Alarme implements Comparable<Alarme>{
	
	private long id;
	
	private Date date;
	
	public Alarme (long id,Date date){
		super();
		this.id = id;
		this.date = date;
	}
	
	public Alarme () {
		
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((date == null) ? 0 : date.hashCode());
		// Folds the 64-bit id into the hash by XORing its high and low halves.
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		boolean res=true;
		if (this == obj){
			res=true;
		} else if (obj == null){
			res=false;
		} else if (getClass() != obj.getClass()){
			res=false;
		} else {
			Alarme other = (Alarme) obj;
			if (!other.getDate().equals(this.getDate())) { res=false;}
			if (other.getId()!=this.getId()) { res=false;}
		}
		return res;
	}

	@Override
	public String toString() {
		return "Alarme [id=" + id + ", date=" + date + "]";
	}

	@Override
	public int compareTo(Alarme alarme) {
		int res=0;
		// Both alarms must have a non-null date here. Comparing the millisecond values directly
		// avoids the overflow a subtraction could cause.
		long d1=this.date.getTime();
		long d2=alarme.getDate().getTime();
	
		if (d1==d2) {res=0;}
		else if (d1>d2) {res=1;}
		else {res=-1;}

		return res;
	}

}
