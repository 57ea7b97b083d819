/*
 * Wraps one SQLite database holding content nodes, thumbnail images keyed by a hash string,
 * favourites, promotional entries and scheduled alarms, and offers read and write helpers over
 * them. A caller builds it with a database name, calls open() before any other method so the
 * shared bdd handle is set, and calls close() when done. Most node reads select the same seventeen
 * columns in one fixed order so cursorToNode can read them by position, and pub reads do the same
 * for cursorToPub. Publication windows, activity dates and alarm dates are compared as
 * yyyyMMddHHmmss strings built from the current time. Alarm rows drive the system AlarmManager:
 * setNotify prunes past alarms and arms a broadcast for the earliest one, and unsetNotify cancels
 * it.
 */
package eu.talnorel.android.campdroid.natureetloisirs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

public class NodesBDD {

    /**
     * Schema version handed to BaseSQLite together with the file name; keep it in step with the
     * table layout this class reads and writes.
     */
    private static final int VERSION_BDD = 13;

    private final BaseSQLite baseSQLite;
    /**
     * Null until open() runs; every query method below dereferences it without a check, so open()
     * must come first.
     */
    private SQLiteDatabase bdd;
    private final String Databasename;
    /**
     * Rebuilt on each setNotify or unsetNotify call and only used inside those two methods.
     */
    private PendingIntent pendingIntent;
    private AlarmManager am;
    private final Context mContext;


    private static final String TABLE_NODES = "NODES";
    private static final String TABLE_IMAGES = "IMAGES";
    private static final String TABLE_FAVORIS = "FAVORIS";
    private static final String TABLE_PUB = "PUB";
    private static final String TABLE_ALARMES = "ALARMES";


    private static final String COL_ID = "ID";
    /**
     * Each NUM_COL_* value is a position in the projection arrays passed to bdd.query, not in the
     * table itself; the order of the column names in those arrays must match these numbers, e.g.
     * NUM_COL_GALLERY = 16 is the seventeenth and last name listed.
     */
    private static final int NUM_COL_ID = 0;

    private static final String COL_ID_PARENT = "id_parent";
    private static final int NUM_COL_ID_PARENT = 1;

    private static final String COL_SEQUENCE = "sequence";
    private static final int NUM_COL_SEQUENCE = 2;

    private static final String COL_TITRE1 = "titre1";
    private static final int NUM_COL_TITRE1 = 3;

    private static final String COL_TITRE2 = "titre2";
    private static final int NUM_COL_TITRE2 = 4;

    private static final String COL_RESUME = "resume";
    private static final int NUM_COL_RESUME = 5;

    private static final String COL_HTML = "cle_html";
    private static final int NUM_COL_HTML = 6;

    private static final String COL_VIGNETTE = "cle_vignette";
    private static final int NUM_COL_VIGNETTE = 7;

    private static final String COL_DEBUT_PUB = "debut_pub";
    private static final int NUM_COL_DEBUT_PUB = 8;

    private static final String COL_FIN_PUB = "fin_pub";
    private static final int NUM_COL_FIN_PUB = 9;

    private static final String COL_DATE_ACTIVITE = "date_activite";
    private static final int NUM_COL_DATE_ACTIVITE = 10;

    private static final String COL_VIGNETTE_SHA1 = "vignette_sha1";
    private static final int NUM_COL_VIGNETTE_SHA1 = 11;

    private static final String COL_TEL = "telephone";
    private static final int NUM_COL_TEL = 12;

    private static final String COL_ADRESSE = "adresse";
    private static final int NUM_COL_ADRESSE = 13;

    private static final String COL_LAT = "lat";
    private static final int NUM_COL_LAT = 14;

    private static final String COL_LONG = "long";
    private static final int NUM_COL_LONG = 15;

    private static final String COL_GALLERY = "has_gallery";
    private static final int NUM_COL_GALLERY = 16;

    /**
     * Positions for pub cursors. The pub projection is ID, id_information, debut_pub, fin_pub,
     * button_color, vignette, so these run 1 to 5 and ID reuses NUM_COL_ID = 0. getAllPub uses
     * SELECT *, so the PUB table's own column order must match these positions too.
     */
    private static final int NUM_COL_ID_INFO = 1;
    private static final int NUM_COL_DEBUT_PUBLICATION = 2;
    private static final int NUM_COL_FIN_PUBLICATION = 3;
    private static final int NUM_COL_COLOR = 4;
    private static final int NUM_COL_VIGNETTE_PUB = 5;

    /**
     * PUB keeps its start and end bounds under the same debut_pub and fin_pub names as NODES (see
     * setPub); only these three columns have PUB-specific names.
     */
    private static final String COL_ID_INFO = "id_information";
    private static final String COL_COLOR = "button_color";
    private static final String COL_VIGNETTE_PUB = "vignette";


    /**
     * Alarm date column, written and parsed as a 14-digit yyyyMMddHHmmss string.
     */
    private static final String COL_DATE = "date";

    /**
     * Holds the page body written by updateNodeHtml and read by getNodeHtml; it is not in the node
     * projection, so cursorToNode never sees it.
     */
    private static final String COL_HTML_CONTENT = "html_content";

    /**
     * Only builds the helper with the file name Db + ".db" (a name "foo" gives "foo.db"); no
     * database is opened until open().
     */
    public NodesBDD(Context context, String Db) {
        //On créer la BDD et sa table
        mContext = context;
        Databasename = Db;
        baseSQLite = new BaseSQLite(context, Db + ".db", null, VERSION_BDD);
    }

    /**
     * Returns this so a caller can chain new NodesBDD(ctx, name).open(); on failure the error is
     * logged with the database name and rethrown, leaving bdd as it was.
     */
    public NodesBDD open() throws SQLException {
        //on ouvre la BDD en écriture
        try {
            bdd = baseSQLite.getWritableDatabase();
        } catch (SQLException mSQLException) {
            Log.e("NODEBDD", "open >> " + Databasename + " / Erreur " + mSQLException.toString());
            throw mSQLException;
        }
        return this;
    }

    /**
     * Needs a prior successful open(), since bdd is null before that.
     */
    public void close() {
        //on ferme l'accès à la BDD
        bdd.close();
    }

    public SQLiteDatabase getBDD() {
        return bdd;
    }

    /**
     * Writes SQL NULL to both debut_pub and fin_pub of row id, which makes getNodesWithParent's
     * publication window accept that row at any time; returns the number of rows changed, 0 when
     * the id is absent.
     */
    public long update_date(long id, Node node) {
        //Mise à jour d'un nœud avec son id
        ContentValues values = new ContentValues();
        String date = null;
        values.put(COL_DEBUT_PUB, date);
        values.put(COL_FIN_PUB, date);
        return bdd.update(TABLE_NODES, values, COL_ID + " = " + id, null);
    }




    /**
     * Copies every field of node into a new NODES row, including its explicit ID; returns the new
     * row id, or -1 when SQLiteDatabase.insert fails, e.g. on a rejected row.
     */
    public long insertNode(Node node) {
        //Insertion d'un nœud
        //on lui passe en paramètre
        ContentValues values = new ContentValues();
        // = un objet Node
        values.put(COL_ID, node.getId());
        values.put(COL_ID_PARENT, node.getId_parent());
        values.put(COL_SEQUENCE, node.getSequence());
        values.put(COL_TITRE1, node.getTitre1());
        values.put(COL_TITRE2, node.getTitre2());
        values.put(COL_RESUME, node.getResume());
        values.put(COL_HTML, node.gethtml());
        values.put(COL_VIGNETTE, node.getvignette());
        values.put(COL_DEBUT_PUB, node.getDebut_pub());
        values.put(COL_FIN_PUB, node.getFin_pub());
        values.put(COL_DATE_ACTIVITE, node.getDate_activite());
        values.put(COL_VIGNETTE_SHA1, node.getVignette_sha1());
        values.put(COL_TEL, node.getTelephone());
        values.put(COL_ADRESSE, node.getAdresse());

        // Coordinates and the gallery flag sit in separate try blocks so an exception from those
        // getters only leaves the affected columns out and the row is still inserted; a throw from
        // getLat also skips getLongi.
        try {
            values.put(COL_LAT, node.getLat());
            values.put(COL_LONG, node.getLongi());
        }
        catch (Exception ignored) {
        }
        try {
            values.put(COL_GALLERY, node.getGallery());
        }
        catch (Exception ignored) {
        }

        return bdd.insert(TABLE_NODES, null, values);
    }

    /**
     * Same field mapping as insertNode minus ID, applied to the row whose ID equals id; returns
     * the count of updated rows, 0 when none matches.
     */
    public int updateNode(long id, Node node) {
        //Mise à jour d'un nœud avec son id
        ContentValues values = new ContentValues();
        values.put(COL_ID_PARENT, node.getId_parent());
        values.put(COL_SEQUENCE, node.getSequence());
        values.put(COL_TITRE1, node.getTitre1());
        values.put(COL_TITRE2, node.getTitre2());
        values.put(COL_RESUME, node.getResume());
        values.put(COL_HTML, node.gethtml());
        values.put(COL_VIGNETTE, node.getvignette());
        values.put(COL_DEBUT_PUB, node.getDebut_pub());
        values.put(COL_FIN_PUB, node.getFin_pub());
        values.put(COL_DATE_ACTIVITE, node.getDate_activite());
        values.put(COL_VIGNETTE_SHA1, node.getVignette_sha1());
        values.put(COL_TEL, node.getTelephone());
        values.put(COL_ADRESSE, node.getAdresse());

        try {
            values.put(COL_LAT, node.getLat());
            values.put(COL_LONG, node.getLongi());
        }
        catch (Exception ignored) {
        }
        try {
            values.put(COL_GALLERY, node.getGallery());
        }
        catch (Exception ignored) {
        }

        return bdd.update(TABLE_NODES, values, COL_ID + " = " + id, null);
    }

    /**
     * Each CR and each LF becomes one space, so "a\r\nb" is stored as "a  b" with two spaces;
     * returns the number of rows updated.
     */
    public int updateNodeHtml(long id, String buf) {
        //Mise à jour d'un noeud avec son html
        ContentValues values = new ContentValues();
        // on ne veut pas de retour à la ligne
        buf = buf.replaceAll("[\\r\\n]", " ");
        values.put(COL_HTML_CONTENT, buf);
        return bdd.update(TABLE_NODES, values, COL_ID + " = " + id, null);
    }

    /**
     * Returns the number of NODES rows deleted, 0 when the id is absent.
     */
    public int removeNodeWithID(int id) {
        //Suppression d'un nœud grâce à son ID
        return bdd.delete(TABLE_NODES, COL_ID + " = " + id, null);
    }



    /**
     * Only the first matching row is turned into a Node; null is returned when no row matches, and
     * the cursor is closed on both paths.
     */
    public Node getNodeWithID(Long id) {
        //Récupère dans un Curseur les valeurs correspondant à un nœud grâce à son ID
        Node node;
        Cursor c = bdd.query(TABLE_NODES, new String[]{COL_ID, COL_ID_PARENT,
                        COL_SEQUENCE, COL_TITRE1, COL_TITRE2, COL_RESUME, COL_HTML,
                        COL_VIGNETTE, COL_DEBUT_PUB, COL_FIN_PUB, COL_DATE_ACTIVITE, COL_VIGNETTE_SHA1, COL_TEL, COL_ADRESSE,
                        COL_LAT, COL_LONG, COL_GALLERY}, COL_ID + " = \"" + id + "\"", null, null,
                null, null);
        if (c.getCount() == 0) {
            node = null;
            c.close();
        } else {
            c.moveToFirst();
            node = cursorToNode(c);
            c.close();
        }
        return node;
    }

    /**
     * Reads html_content of row id; returns "" when no row has that id, otherwise whatever column
     * 0 of the first row holds.
     */
    public String getNodeHtml(Long id) {
        //récupérer le html d'un nœud dans un string
        String query = "SELECT html_content FROM " + TABLE_NODES
                + " WHERE ID = " + id.toString();
        Cursor j = bdd.rawQuery(query, null);
        String html;
        if (j.getCount() == 0) {
            html = "";
            j.close();
        } else {
            j.moveToFirst();
            html = j.getString(0);
            j.close();
        }
        return html;
    }

    /**
     * Splits validesIDs on ';' or ',' and trims each token, dropping empty ones, so "3; 5,,8"
     * becomes the list 3,5,8. Every node whose ID is outside that list is then deleted and the IDs
     * that remain are returned. A non-numeric token makes Long.parseLong throw before the delete
     * runs.
     */
    public HashSet<Long> getAllIDs(String validesIDs) {

        StringBuilder idList = new StringBuilder();
        for (String token : validesIDs.split("[;,]")) {
            String trimmed = token.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            if (idList.length() > 0) {
                idList.append(',');
            }
            idList.append(Long.parseLong(trimmed));
        }
        String delete_query = "delete from " + TABLE_NODES
                + " where " + COL_ID + " not in (" + idList + ")";
        bdd.execSQL(delete_query);
        // An empty selection string adds no WHERE clause, so every remaining row's ID is read.
        Cursor c = bdd.query(TABLE_NODES, new String[]{"ID"}, "", null,
                null, null, null);
        if (c.getCount() == 0) {
            c.close();
            return new HashSet<>();
        }

        HashSet<Long> mySet = new HashSet<>();
        c.moveToFirst();
        do {
            mySet.add(c.getLong(0));
        } while (c.moveToNext());
        c.close();
        return mySet;
    }


    /**
     * Returns null rather than an empty list when NODES is empty; clean_AlarmWithId checks for
     * that null.
     */
    public ArrayList<Long> getAllId() {
        //Récupère dans un Curseur les valeurs correspondant à tous les ID
        ArrayList<Long> retId;
        Cursor c = bdd.query(TABLE_NODES, new String[]{"ID"}, "", null,
                null, null, null);
        if (c.getCount() == 0) {
            retId = null;
            c.close();

        } else {
            retId = new ArrayList<>();
            c.moveToFirst();

            do {
                retId.add(c.getLong(0));
            } while (c.moveToNext());
            c.close();
        }
        return retId;
    }

    /**
     * Deletes every stored alarm whose node ID no longer appears in NODES, or all alarms when
     * NODES is empty, then cancels the system alarm once none remain.
     */
    public void clean_AlarmWithId() {
        //Complément de la fonction getAllId() pour enlever les notifications obsolètes.
        ArrayList<Long> retId = getAllId();
        ArrayList<Alarme> retAlarme = getAllAlarm();
        for (int i = 0; i < retAlarme.size(); i++) {
            if (retId == null || !retId.contains(retAlarme.get(i).getId())) {
                unsetAlarm(retAlarme.get(i));
            }
        }
        // Reads the alarm table again because unsetAlarm has just removed rows from it.
        if (getAllAlarm().isEmpty())
            unsetNotify();

    }

    /**
     * Empties FAVORIS and IMAGES before NODES, leaving PUB and ALARMES untouched; returns what the
     * NODES delete reports.
     */
    public int removeAllNodes() {
        bdd.delete(TABLE_FAVORIS, "", null);
        bdd.delete(TABLE_IMAGES, "", null);
        //suppression de toutes les données contenues dans la table
        return bdd.delete(TABLE_NODES, "", null);
    }

    /**
     * titre is bound as a LIKE pattern, so any % or _ inside it acts as a wildcard and ASCII
     * letters match without regard to case; only the first match is returned, or null when there
     * is none.
     */
    public Node getNodeWithTitre1(String titre) {
        //Récupère dans un Curseur les valeurs correspondant à un nœud grâce à son titre
        Node node;
        Cursor c = bdd.query(TABLE_NODES, new String[]{COL_ID, COL_ID_PARENT,
                        COL_SEQUENCE, COL_TITRE1, COL_TITRE2, COL_RESUME, COL_HTML,
                        COL_VIGNETTE, COL_DEBUT_PUB, COL_FIN_PUB, COL_DATE_ACTIVITE,
                        COL_VIGNETTE_SHA1, COL_TEL, COL_ADRESSE, COL_LAT, COL_LONG, COL_GALLERY}, COL_TITRE1 + " LIKE ?",
                new String[]{titre}, null, null, null);
        if (c.getCount() == 0) {
            node = null;
            c.close();
        } else {
            c.moveToFirst();
            node = cursorToNode(c);
            c.close();
        }
        return node;
    }

    /**
     * The search text is wrapped in % so it matches anywhere inside titre1, titre2, resume or
     * cle_html; an empty list, never null, comes back when nothing matches.
     */
    public ArrayList<Node> getNodesWithText(String recherche) {
        //Récupère dans un Curseur les valeurs correspondant à un nœud contenant la chaîne passée en paramètre
        String where = String.format("%s LIKE ? or %s LIKE ? or %s LIKE ? or %s LIKE ? ", COL_TITRE1, COL_TITRE2, COL_RESUME, COL_HTML);
        String pattern = "%" + recherche + "%";
        ArrayList<Node> retNodes;
        Cursor c = bdd.query(TABLE_NODES, new String[]{COL_ID, COL_ID_PARENT,
                        COL_SEQUENCE, COL_TITRE1, COL_TITRE2, COL_RESUME, COL_HTML,
                        COL_VIGNETTE, COL_DEBUT_PUB, COL_FIN_PUB, COL_DATE_ACTIVITE,
                        COL_VIGNETTE_SHA1, COL_TEL, COL_ADRESSE, COL_LAT, COL_LONG, COL_GALLERY},
                where, new String[]{pattern, pattern, pattern, pattern}, null,
                null, null);
        if (c.getCount() == 0) {
            c.close();
            retNodes = new ArrayList<>(0);
        } else {
            retNodes = new ArrayList<>(c.getCount());

            c.moveToFirst();
            do {
                retNodes.add(cursorToNode(c));
            } while (c.moveToNext());
            c.close();
        }
        return retNodes;
    }

    /**
     * Returns the children of node id that are published now: debut_pub NULL or not after now, and
     * fin_pub NULL or not before now, ordered by sequence. filter_now is 14 digits inserted
     * unquoted, so it is compared as a number, and numeric order of yyyyMMddHHmmss values follows
     * time order.
     */
    public ArrayList<Node> getNodesWithParent(long id) {

        SimpleDateFormat curFormater = new SimpleDateFormat("yyyyMMddHHmmss");
        Date now = new Date();
        String filter_now = curFormater.format(now);
        ArrayList<Node> retNodes;
        Cursor c = bdd.query(TABLE_NODES, new String[]{COL_ID, COL_ID_PARENT,
                        COL_SEQUENCE, COL_TITRE1, COL_TITRE2, COL_RESUME, COL_HTML,
                        COL_VIGNETTE, COL_DEBUT_PUB, COL_FIN_PUB, COL_DATE_ACTIVITE,
                        COL_VIGNETTE_SHA1, COL_TEL, COL_ADRESSE, COL_LAT, COL_LONG, COL_GALLERY},
                COL_ID_PARENT + " = " + id + " AND ( (" + COL_DEBUT_PUB + " IS NULL) OR (" + COL_DEBUT_PUB + " <=  " + filter_now + ")) AND ( (" + COL_FIN_PUB + " IS NULL) OR (" + COL_FIN_PUB + " >= " + filter_now + "))", null, null,
                null, COL_SEQUENCE);
        if (c.getCount() == 0) {
            c.close();
            retNodes = new ArrayList<>(0);
        } else {
            retNodes = new ArrayList<>(c.getCount());

            c.moveToFirst();
            do {

                retNodes.add(cursorToNode(c));
            } while (c.moveToNext());
            c.close();
        }
        return retNodes;
    }

    /**
     * Returns nodes whose date_activite is now or later, ordered by that date ascending; rows with
     * NULL date_activite fail the comparison and are left out.
     */
    public ArrayList<Node> getNodesPlanning() {
        Format formatter = new SimpleDateFormat("yyyyMMddHHmmss");

        ArrayList<Node> retNodes;
        Date d = new Date();
        String debut = formatter.format(d);
        Cursor c = bdd.query(TABLE_NODES, new String[]{COL_ID, COL_ID_PARENT,
                        COL_SEQUENCE, COL_TITRE1, COL_TITRE2, COL_RESUME, COL_HTML,
                        COL_VIGNETTE, COL_DEBUT_PUB, COL_FIN_PUB, COL_DATE_ACTIVITE, COL_VIGNETTE_SHA1, COL_TEL, COL_ADRESSE, COL_LAT, COL_LONG, COL_GALLERY},
                COL_DATE_ACTIVITE + " >= " + debut, null,
                null, null, COL_DATE_ACTIVITE);
        if (c.getCount() == 0) {
            c.close();
            retNodes = new ArrayList<>(0);
        } else {
            retNodes = new ArrayList<>(c.getCount());
            c.moveToFirst();
            do {
                retNodes.add(cursorToNode(c));
            } while (c.moveToNext());
            c.close();
        }
        return retNodes;
    }

    /**
     * Returns every node holding both a latitude and a longitude, in table order, or an empty
     * list.
     */
    public ArrayList<Node> getNodesWithLatLong(){
        ArrayList<Node> retNodes;
        Cursor c = bdd.query(TABLE_NODES, new String[]{COL_ID, COL_ID_PARENT,
                        COL_SEQUENCE, COL_TITRE1, COL_TITRE2, COL_RESUME, COL_HTML,
                        COL_VIGNETTE, COL_DEBUT_PUB, COL_FIN_PUB, COL_DATE_ACTIVITE, COL_VIGNETTE_SHA1, COL_TEL, COL_ADRESSE, COL_LAT, COL_LONG, COL_GALLERY},
                " (lat IS NOT NULL) AND (long IS NOT NULL);",  null,null,
                null, null);
        if (c.getCount() == 0) {
            c.close();
            retNodes = new ArrayList<>(0);
        } else {
            retNodes = new ArrayList<>(c.getCount());
            c.moveToFirst();
            do {
                retNodes.add(cursorToNode(c));
            } while (c.moveToNext());
            c.close();
        }
        return retNodes;


    }

    /**
     * count(*) always yields exactly one row, so column 0 is read right after moveToFirst with no
     * empty check.
     */
    public Boolean isNodesEmpty() {
        Cursor c=bdd.rawQuery("SELECT count(*) FROM "+TABLE_NODES+";",null);
        c.moveToFirst();
        int countOfRows=c.getInt(0);
        c.close();
        return countOfRows==0;
    }

    /**
     * True only when a row with this ID exists and both its lat and long are non-NULL; the row's
     * contents are otherwise ignored.
     */
    public boolean nodeHaslatlong(long id){
        boolean hasPosition = false;
        Cursor c = bdd.query(TABLE_NODES, new String[]{COL_ID, COL_ID_PARENT,
                        COL_SEQUENCE, COL_TITRE1, COL_TITRE2, COL_RESUME, COL_HTML,
                        COL_VIGNETTE, COL_DEBUT_PUB, COL_FIN_PUB, COL_DATE_ACTIVITE, COL_VIGNETTE_SHA1, COL_TEL, COL_ADRESSE, COL_LAT, COL_LONG, COL_GALLERY},
                " (lat IS NOT NULL) AND (long IS NOT NULL) AND " + COL_ID +
                        " =" + String.valueOf(id)+";",  null,null,
                null, null);
        if (c.getCount() == 0) {
            c.close();
        } else {
            hasPosition = true;
            c.close();
        }
        return hasPosition;

    }
    /**
     * Reads columns by the NUM_COL_* positions, so the cursor must follow the seventeen-column
     * node projection. cle_html and cle_vignette become booleans where only the value 1 counts as
     * true, so 0 or 2 both give false. If reading either coordinate throws, both are set to null
     * together; a throw on the gallery column gives false.
     */
    private Node cursorToNode(Cursor c) {
        //Création d'un objet Node grâce à un Curseur
        Node node = new Node();
        node.setId(c.getLong(NUM_COL_ID));
        node.setId_parent(c.getLong(NUM_COL_ID_PARENT));
        node.setSequence(c.getInt(NUM_COL_SEQUENCE));
        node.setTitre1(c.getString(NUM_COL_TITRE1));
        node.setTitre2(c.getString(NUM_COL_TITRE2));
        node.setResume(c.getString(NUM_COL_RESUME));
        if (c.getShort(NUM_COL_HTML) == 1)
            node.sethtml(true);
        else
            node.sethtml(false);
        if (c.getShort(NUM_COL_VIGNETTE) == 1)
            node.setvignette(true);
        else
            node.setvignette(false);
        node.setDebut_pub(c.getString(NUM_COL_DEBUT_PUB));
        node.setFin_pub(c.getString(NUM_COL_FIN_PUB));
        node.setDate_activite(c.getString(NUM_COL_DATE_ACTIVITE));
        node.setVignette_sha1(c.getString(NUM_COL_VIGNETTE_SHA1));
        node.setTelephone(c.getString(NUM_COL_TEL));
        node.setAdresse(c.getString(NUM_COL_ADRESSE));
        try {
            node.setLat(c.getDouble(NUM_COL_LAT));
            node.setLongi(c.getDouble(NUM_COL_LONG));
        } catch (Exception ignored) {
            node.setLat(null);
            node.setLongi(null);
        }
        try {
            node.setGallery(c.getShort(NUM_COL_GALLERY) == 1);
        } catch (Exception ignored) {
            node.setGallery(false);
        }

        //On retourne le Node
        return node;
    }

    /**
     * True when FAVORIS holds at least one row for id.
     */
    public boolean isFavori(long id) {
        //fonction pour savoir si le node est dans la base des favoris retourne boolean
        boolean exist;
        Cursor c = bdd.query(TABLE_FAVORIS, new String[]{COL_ID}, COL_ID + " = \"" + id + "\"", null, null,
                null, null);
        if (c.getCount() == 0) {
            exist = false;
        } else {
            exist = true;
        }
        c.close();
        return exist;
    }

    public void setFavoriOff(long id) {
        //supprime le node à l'id id de la base Favori si existant pas de mise à jour
        String query = "DELETE FROM " + TABLE_FAVORIS + " where " + COL_ID + " = " + id + ";";
        bdd.execSQL(query);
    }

    /**
     * Deleting first means repeated calls leave exactly one FAVORIS row for id instead of piling
     * up duplicates.
     */
    public void setFavoriOn(long id) {
        //Ajoute le nœud id à la base favori s'il n'existe pas déjà sinon pas de mise à jour
        setFavoriOff(id);
        String query = "INSERT INTO " + TABLE_FAVORIS + " (" + COL_ID + ") VALUES (" + id + ");";
        bdd.execSQL(query);
    }

    /**
     * The join returns NODES columns first and then FAVORIS columns, so cursorToNode's positions 0
     * to 16 must line up with the NODES table's own column order here rather than with a
     * projection.
     */
    public ArrayList<Node> getNodesFavoris() {
        //renvoie la liste des noeuds répondant à cette requête

        String query = "SELECT * FROM " + TABLE_NODES + ", " + TABLE_FAVORIS + " WHERE " + TABLE_NODES + "." + COL_ID + " = " + TABLE_FAVORIS + "." + COL_ID;
        ArrayList<Node> retNodes;
        Cursor c = bdd.rawQuery(query, null);
        if (c.getCount() == 0) {
            c.close();
            retNodes = new ArrayList<>(0);
        } else {

            retNodes = new ArrayList<>(c.getCount());
            c.moveToFirst();
            do {
                retNodes.add(cursorToNode(c));
            } while (c.moveToNext());
            c.close();
        }
        //On retourne la liste des Node
        return retNodes;
    }

    /**
     * Returns true only when sha1 is not the literal string "false" and no IMAGES row has it as
     * ID; "false" always yields false without a lookup, and a null sha1 throws at equals.
     */
    public boolean notFound_SHA1(String sha1) {
        boolean not_exist = false;
        if (!sha1.equals("false")) {
            String query = "SELECT ID FROM " + TABLE_IMAGES + " WHERE " + COL_ID + " = ?;";
            Cursor c = bdd.rawQuery(query, new String[]{sha1});
            if (c.getCount() == 0)
                not_exist = true;
            c.close();
        }
        return not_exist;
    }

    /**
     * Binds the hash and the raw bytes as parameters of a compiled INSERT into IMAGES, then closes
     * the statement after its single use.
     */
    public void insertSHA1(String sha1, byte[] buf) {
        String sql = "INSERT INTO IMAGES (ID, image) VALUES(?,?)";
        SQLiteStatement insertStmt = bdd.compileStatement(sql);
        insertStmt.clearBindings();
        insertStmt.bindString(1, sha1);
        insertStmt.bindBlob(2, buf);
        insertStmt.executeInsert();
        insertStmt.close();
    }

    /**
     * Returns the stored image bytes for sha1, or null when sha1 is null or no IMAGES row has that
     * ID.
     */
    public byte[] getDatavignette(String sha1) {
        Cursor cursor = null;
        byte[] buf = null;
        if (sha1 != null) {
            String sql = "SELECT image FROM IMAGES WHERE ID = ?";
            cursor = bdd.rawQuery(sql, new String[]{sha1});

            if (cursor.moveToFirst())
                buf = cursor.getBlob(0);
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return buf;
    }

    /**
     * Reads by the pub positions, so the cursor must follow the pub column order ID,
     * id_information, debut_pub, fin_pub, button_color, vignette.
     */
    private Pub cursorToPub(Cursor c) {
        //Création d'un objet Pub grâce à un Curseur
        Pub publicite = new Pub();
        publicite.setId(c.getInt(NUM_COL_ID));
        publicite.setDebut_publication((c.getString(NUM_COL_DEBUT_PUBLICATION)));
        publicite.setFin_publication((c.getString(NUM_COL_FIN_PUBLICATION)));
        publicite.setId_information(c.getInt(NUM_COL_ID_INFO));
        publicite.setColor_button(c.getString(NUM_COL_COLOR));
        publicite.setVignette(c.getBlob(NUM_COL_VIGNETTE_PUB));
        return publicite;
    }

    /**
     * Inserts the pub with its own explicit ID; returns the new row id, or -1 when the insert
     * fails.
     */
    public long setPub(Pub pub) {
        long id = pub.getId();
        long id_info = pub.getId_information();
        String debut_pub = pub.getDebut_publication();
        String fin_pub = pub.getFin_publication();
        byte[] vignette = pub.getVignette();
        String color = pub.getColor_button();
        ContentValues values = new ContentValues();
        values.put(COL_ID, id);
        values.put(COL_ID_INFO, id_info);
        values.put(COL_DEBUT_PUB, debut_pub);
        values.put(COL_FIN_PUB, fin_pub);
        values.put(COL_VIGNETTE_PUB, vignette);
        values.put(COL_COLOR, color);
        return bdd.insert(TABLE_PUB, null, values);
    }

    /**
     * Applies the same NULL-or-within publication window as getNodesWithParent to PUB, with no
     * ordering; returns an empty list when nothing is live.
     */
    public ArrayList<Pub> getAllPubtoDate() {
        SimpleDateFormat curFormater = new SimpleDateFormat("yyyyMMddHHmmss");
        Date now = new Date();
        String filter_now = curFormater.format(now);
        ArrayList<Pub> retPub;
        Cursor c = bdd.query(TABLE_PUB, new String[]{COL_ID, COL_ID_INFO,
                        COL_DEBUT_PUB, COL_FIN_PUB, COL_COLOR, COL_VIGNETTE_PUB},
                "((" + COL_DEBUT_PUB + " IS NULL) OR (" + COL_DEBUT_PUB + " <=  " + filter_now + ")) AND ( (" + COL_FIN_PUB + " IS NULL) OR (" + COL_FIN_PUB + " >= " + filter_now + "))",
                null, null, null, null);
        if (c.getCount() == 0) {
            c.close();
            retPub = new ArrayList<>(0);
        } else {
            retPub = new ArrayList<>(c.getCount());
            c.moveToFirst();
            do {
                retPub.add(cursorToPub(c));
            } while (c.moveToNext());
            c.close();
        }
        return retPub;
    }

    /**
     * Ordered by debut_pub ascending, where SQLite sorts NULL start dates first.
     */
    public ArrayList<Pub> getAllPub() {
        //Récupère dans un Curseur les valeurs correspondant à tous les publicités
        String query = "SELECT * FROM " + TABLE_PUB + " ORDER BY " + COL_DEBUT_PUB;
        ArrayList<Pub> retPub;
        Cursor c = bdd.rawQuery(query, null);
        if (c.getCount() == 0) {
            c.close();
            retPub = new ArrayList<>(0);
        } else {
            retPub = new ArrayList<>(c.getCount());
            c.moveToFirst();
            do {
                retPub.add(cursorToPub(c));
            } while (c.moveToNext());
            c.close();
        }

        return retPub;
    }

    /**
     * Returns the first pub with that ID, or null when there is none.
     */
    public Pub getPubWithId(long id) {
        Pub publicite;
        Cursor c = bdd.query(TABLE_PUB, new String[]{COL_ID, COL_ID_INFO,
                        COL_DEBUT_PUB, COL_FIN_PUB, COL_COLOR, COL_VIGNETTE_PUB},
                COL_ID + " = \"" + id + "\"", null, null,
                null, null);
        if (c.getCount() == 0) {
            publicite = null;
            c.close();
        } else {
            c.moveToFirst();
            publicite = cursorToPub(c);
            c.close();
        }

        return publicite;
    }

    /**
     * True when getPubWithId finds a row for id.
     */
    public boolean isPubExist(long id){
        Pub publicite;
        boolean exist;
        publicite = getPubWithId(id);
        if (publicite == null){
            exist = false;
        }else
            exist = true;
        return exist;
    }

    /**
     * Deletes by ID only; the other fields of pub are not used.
     */
    public void unsetPub(Pub pub) {
        //Elimine une publicité
        long id = pub.getId();
        String query = "DELETE FROM " + TABLE_PUB + " where " + COL_ID + " = " + id + ";";
        bdd.execSQL(query);
    }

    /**
     * Reads all pubs, empties PUB, then reinserts only those still worth keeping: end date NULL or
     * after now, and id_information either 0 or naming an existing node. A pub whose
     * id_information is 42 with no node 42 is dropped. An end date that fails to parse throws
     * before the add, so that pub is dropped too. Pubs already kept, by Pub's equals, are skipped.
     */
    public void clean_Pub() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        ArrayList<Pub> clean_pub = new ArrayList<Pub>();
        ArrayList<Pub> retPub = getAllPub();
        if (!retPub.isEmpty()) {
            bdd.delete(TABLE_PUB, "", null);
            Calendar cal = Calendar.getInstance();
            Date date = cal.getTime();
            for (int i = 0; i < retPub.size(); i++) {
                Date fin_pub;
                if (clean_pub.contains(retPub.get(i))) {
                    continue;
                } else
                    fin_pub = Calendar.getInstance().getTime();
                try {
                    String fin_publication = retPub.get(i).getFin_publication();
                    if (!(fin_publication == null)) {
                        fin_pub = formatter.parse(fin_publication);
                    }
                    if ((fin_pub.after(date) || fin_publication == null) && (getNodeWithID(retPub.get(i).getId_information()) != null || retPub.get(i).getId_information() == 0)) {
                        clean_pub.add(retPub.get(i));
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            for (Pub pub : clean_pub) {
                setPub(pub);
            }
        }
    }


    /**
     * Keeps one row per node ID: when an alarm for id already exists only its date is replaced and
     * the updated row count is returned, otherwise a new row is inserted and its row id (or -1) is
     * returned.
     */
    public long setAlarm(Alarme alarme) {
        ContentValues values;
        long id = alarme.getId();
        Date date = alarme.getDate();
        Format formater = new SimpleDateFormat("yyyyMMddHHmmss");
        String str_date = formater.format(date);
        //cas ou id existe déjà
        ArrayList<Alarme> retAlarme = getAllAlarm();
        for (int i = 0; i < retAlarme.size(); i++) {
            if (retAlarme.get(i).getId() == id) {
                values = new ContentValues();
                values.put(COL_DATE, str_date);
                return bdd.update(TABLE_ALARMES, values, COL_ID + " = " + id, null);
            }
        }
        values = new ContentValues();
        values.put(COL_ID, id);
        values.put(COL_DATE, str_date);
        return bdd.insert(TABLE_ALARMES, null, values);
    }

    /**
     * Deletes only the row whose ID and date both match; the date is formatted to 14 digits and
     * compared unquoted as a number.
     */
    public void unsetAlarm(Alarme alarme) {
        //suppression de l'alarme
        long id = alarme.getId();
        Date date = alarme.getDate();
        Format formater = new SimpleDateFormat("yyyyMMddHHmmss");
        String str_date = formater.format(date);
        String query = "DELETE FROM " + TABLE_ALARMES + " where " + COL_ID + " = " + id + " AND date" + " = " + str_date + ";";
        bdd.execSQL(query);
    }

    /**
     * Column 0 is the ID and column 1 the date text, following ALARMES' column order under SELECT
     * *; a date that fails to parse leaves the alarm's date unset.
     */
    private Alarme cursorToAlarme(Cursor c) {
        //Création d'un objet Alarme grâce à un Curseur
        Date date;
        Alarme alarme = new Alarme();
        alarme.setId(c.getLong(0));
        String str_date = c.getString(1);
        SimpleDateFormat formater = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            date = formater.parse(str_date);
            alarme.setDate(date);
        } catch (ParseException e) {
        }
        return alarme;
    }

    /**
     * Because dates are fixed-width yyyyMMddHHmmss text, ordering by the column is chronological.
     */
    public ArrayList<Alarme> getAllAlarm() {
        //Retourne l'ensemble des alarmes triées par ordre chronologique croissant
        String query = "SELECT * FROM " + TABLE_ALARMES + " ORDER BY " + COL_DATE;
        ArrayList<Alarme> retAlarme;
        Cursor c = bdd.rawQuery(query, null);
        if (c.getCount() == 0) {
            c.close();
            retAlarme = new ArrayList<>(0);
        } else {
            retAlarme = new ArrayList<>(c.getCount());
            c.moveToFirst();
            do {
                retAlarme.add(cursorToAlarme(c));
            } while (c.moveToNext());
            c.close();
        }
        return retAlarme;
    }

    /**
     * Prunes past alarms first, so the head of the date-sorted list is the earliest alarm still in
     * the future; null when none remain.
     */
    public Alarme getFirstAlarm() {
        Alarme alarme;
        clean_Alarm();
        //on renvoie la première alarme qui porte la date la plus ancienne
        ArrayList<Alarme> retAlarme = getAllAlarm();
        if (retAlarme.isEmpty())
            alarme = null;
        else
            alarme = retAlarme.get(0);
        return alarme;
    }

    /**
     * Same rewrite pattern as clean_Pub: read all, empty ALARMES, reinsert only alarms strictly
     * after now. Each setAlarm call rereads the table to look for an existing ID, so a second
     * alarm for the same ID overwrites the first one's date.
     */
    private void clean_Alarm() {
        ArrayList<Alarme> clean_alarme = new ArrayList<Alarme>();
        ArrayList<Alarme> retAlarme = getAllAlarm();
        if (!retAlarme.isEmpty()) {
            bdd.delete(TABLE_ALARMES, "", null);
            Calendar cal = Calendar.getInstance();
            Date date = cal.getTime();
            for (int i = 0; i < retAlarme.size(); i++) {
                if (clean_alarme.contains(retAlarme.get(i))) {
                    continue;
                }
                if (retAlarme.get(i).getDate().after(date)) {
                    clean_alarme.add(retAlarme.get(i));
                }
            }
            for (Alarme alarme : clean_alarme) {
                setAlarm(alarme);
            }
        }
    }

    /**
     * For each future alarm whose node still exists, formats its date with the date_notif string
     * resource pattern and attaches it to the node; alarms whose node is gone are skipped but not
     * deleted.
     */
    public ArrayList<Node> getNodesAlarmes() {
        ArrayList<Node> retNodes = new ArrayList<Node>();
        clean_Alarm();
        ArrayList<Alarme> retAlarme = new ArrayList<Alarme>(getAllAlarm());
        for (Alarme alarme : retAlarme) {
            Node node;
            node = getNodeWithID(alarme.getId());
            if (node != null) {
                Format formatter;
                String date;
                formatter = new SimpleDateFormat(CampDroidApp.getAppContext().getResources().getString(R.string.date_notif));
                date = formatter.format(alarme.getDate());
                node.setDate_notif(date);
                retNodes.add(node);
            }
        }
        return retNodes;
    }

    /**
     * Returns the earliest alarm stored for id, or null when it has none.
     */
    public Alarme getAlarmewithId(long id) {
        //Renvoie la notification pour l'id concerné
        String query = "SELECT * FROM " + TABLE_ALARMES + " WHERE " + COL_ID + "=" + id + " ORDER BY " + COL_DATE;
        Alarme retAlarme;
        Cursor c = bdd.rawQuery(query, null);
        if (c.getCount() == 0) {
            c.close();
            retAlarme = null;
        } else {
            ArrayList<Alarme> retAlarmes = new ArrayList<>(c.getCount());
            c.moveToFirst();
            do {
                retAlarmes.add(cursorToAlarme(c));
            } while (c.moveToNext());
            c.close();
            retAlarme = retAlarmes.get(0);
        }
        return retAlarme;
    }

    /**
     * Arms one RTC_WAKEUP broadcast to TimeNotification at the earliest future alarm, carrying the
     * node ID and its titre1 as extras. Request code 0 with FLAG_CANCEL_CURRENT means each call
     * replaces the previous pending intent, so only one alarm is armed at a time. Any exception,
     * such as a missing node making getTitre1 throw, is printed and nothing is scheduled.
     */
    public void setNotify() {
        clean_Alarm();
        Alarme firstalarme = getFirstAlarm();
        if (firstalarme != null) {
            long id = firstalarme.getId();
            try {
                Node node_alarme = getNodeWithID(id);
                String titre = node_alarme.getTitre1();
                am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(mContext, TimeNotification.class);
                intent.putExtra("id_node", id);
                intent.putExtra("titre", titre);
                pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                // Cancels any alarm already registered for this pending intent before setting the
                // new time.
                am.cancel(pendingIntent);
                am.set(AlarmManager.RTC_WAKEUP, firstalarme.getDate().getTime(), pendingIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds an intent with the same component and request code 0 as setNotify, so cancel matches
     * the armed alarm; extras are ignored when pending intents are matched, so none are needed.
     */
    public void unsetNotify() {
        Intent intent = new Intent(mContext, TimeNotification.class);
        pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }
}
