/*
 * Represents a form input request (label, mandatory flag, sort index, type ids, child requests,
 * roles and checkout rules) that is stored in SQLite and rebuilt from it as a tree. insertOrUpdate
 * writes the request's row, its role, child and checkout-rule links, and its response type in one
 * transaction, recursing into each child. The find methods read the requests linked to an address
 * or a restaurant in sortIndex order. createInputRequestFromCursor then loads each request's
 * roles, children and rules, recursing through the InputRequest_has_InputRequest table. The SQL
 * strings are built on first use and cached in static fields.
 */
package za.co.zalrenor.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import java.util.ArrayList;

import za.co.zalrenor.main.App;

public class InputRequest {
    public static final String ID_CHECKOUT_RULE_COLUMN = "idCheckoutRule";
    public static final String ID_INPUT_REQUEST_COLUMN = "idInputRequest";
    public static final String ID_INPUT_REQUEST_1_COLUMN = "idInputRequest1";
    public static final String INPUT_REQUEST_TABLE = "InputRequest";
    public static final String INPUT_REQUEST_HAS_CHECKOUT_RULE_TABLE = "InputRequest_has_CheckoutRule";
    public static final String INPUT_REQUEST_HAS_ROLE_TABLE = "InputRequest_has_Role";
    public static final String SORT_INDEX_COLUMN = "sortIndex";
    private static final String CHECKOUT_TYPE_COLUMN = "checkoutType";
    private static final String INPUT_RESPONSE_TYPE_COLUMN = "inputResponseType";
    private static final String INPUT_REQUEST_TYPE_COLUMN = "inputRequestType";
    private static final String INPUT_REQUEST_HAS_INPUT_REQUEST_TABLE = "InputRequest_has_InputRequest";
    private static final String LABEL_COLUMN = "label";
    private static final String MANDATORY_COLUMN = "mandatory";
    private int idInputRequest = 0;
    private String label = null;
    private Boolean mandatory = null;
    private InputResponseType inputResponseType = null;
    private CheckoutType checkoutType = null;
    private InputRequestType inputRequestType = null;
    /**
     * Child requests, linked through InputRequest_has_InputRequest, where idInputRequest holds the
     * parent and idInputRequest1 the child. Null means not loaded; insertOrUpdate then leaves the
     * existing child links alone.
     */
    private ArrayList<InputRequest> inputRequests = null;
    private ArrayList<CheckoutRule> checkoutRules = null;
    private ArrayList<Role> roles = null;
    private Integer sortIndex = null;

    protected transient App app = App.getInstance();


    /**
     * Holds an Android View set by callers. It is transient, so Gson skips it, and it is never
     * written to the database.
     */
    private transient View view = null;

    public InputRequest() {
    }

    public InputRequest(String label, boolean mandatory) {
        this.label = label;
        this.mandatory = mandatory;
    }

    public int getIdInputRequest() {
        return idInputRequest;
    }

    public void setIdInputRequest(int idInputRequest) {
        this.idInputRequest = idInputRequest;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    /**
     * Creates the response type object on first use, so setting an id always leaves a non-null
     * inputResponseType that getContentValues and insertOrUpdate will then write.
     */
    public void setIdInputResponseType(int idInputResponseType) {
        if (inputResponseType == null) {
            inputResponseType = new InputResponseType();
        }
        inputResponseType.setIdInputResponseType(idInputResponseType);
    }

    public InputResponseType getInputResponseType() {
        return inputResponseType;
    }

    /**
     * Reading the id also creates an empty type object when none exists. After a read,
     * getContentValues writes the inputRequestType column with whatever id that new object holds.
     */
    public int getIdInputRequestType() {
        if (inputRequestType == null) {
            inputRequestType = new InputRequestType();
        }
        return inputRequestType.getIdInputRequestType();
    }

    public void setIdInputRequestType(int idInputRequestType) {
        if (inputRequestType == null) {
            inputRequestType = new InputRequestType();
        }
        inputRequestType.setIdInputRequestType(idInputRequestType);
    }

    /**
     * Uses the same lazy creation as the request type: a read creates the checkout type, which
     * then becomes part of the saved row.
     */
    public int getIdCheckoutType() {
        if (checkoutType == null) {
            checkoutType = new CheckoutType();
        }
        return checkoutType.getIdCheckoutType();
    }

    public void setIdCheckoutType(int idCheckoutType) {
        if (checkoutType == null) {
            checkoutType = new CheckoutType();
        }
        checkoutType.setIdCheckoutType(idCheckoutType);
    }

    public ArrayList<InputRequest> getInputRequests() {
        return inputRequests;
    }

    public ArrayList<Role> getRoles() {
        return roles;
    }

    public void setRoles(ArrayList<Role> roles) {
        this.roles = roles;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    /**
     * Counts direct children whose request type id is not 5, plus the children of those whose
     * type id is 5. inputRequests must be non-null.
     * Reading each child's type id creates that child's type object.
     */
    public int getNumberOfChildren() {
        int count = 0;
        InputRequest inputRequest;
        for (int i = 0; i < inputRequests.size(); i++) {
            inputRequest = inputRequests.get(i);
            if (inputRequest.getIdInputRequestType() != InputRequestType.SECTION) {
                count++;
            } else {
                if (inputRequest.getInputRequests() != null) {
                    count += inputRequest.getInputRequests().size();
                }
            }
        }
        return count;
    }

    /**
     * Inside the transaction the order is: this row, role links, child requests with their links,
     * checkout-rule links and finally the response type. Each child's insertOrUpdate opens a
     * nested transaction, and Android folds nested transactions into the outer one, so a failure
     * anywhere rolls back the whole tree.
     */
    public void insertOrUpdate(){
        app.writableDb.beginTransaction();
        try {
            // CONFLICT_REPLACE replaces an existing row with the same idInputRequest instead of
            // failing.
            app.writableDb.insertWithOnConflict(INPUT_REQUEST_TABLE, null, getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
            insertOrUpdateRoles();
            insertOrUpdateInputRequests();
            insertOrUpdateCheckoutRules();
            if (inputResponseType!=null){
                inputResponseType.insertOrUpdate();
            }
            app.writableDb.setTransactionSuccessful();
        }
        finally {
            app.writableDb.endTransaction();
        }

    }

    /**
     * Deletes this request's child links, then saves each child and links it. A child listed twice
     * gets two link rows.
     */
    private void insertOrUpdateInputRequests(){
        if (inputRequests!=null){
            app.writableDb.delete(INPUT_REQUEST_HAS_INPUT_REQUEST_TABLE, getWhereClause(), null);
            for(InputRequest inputRequest:inputRequests){
                inputRequest.insertOrUpdate();
                // The child's id is read from the object after saving. The insert's returned row
                // id is not used, so the link holds whatever id the child already carried.
                app.writableDb.insert(INPUT_REQUEST_HAS_INPUT_REQUEST_TABLE, null, getInputRequestLinkContentValues(inputRequest));
            }
        }
    }

    /**
     * Null roles leave the existing role links untouched, while an empty list removes them all.
     * Checkout rules below follow the same rule.
     */
    private void insertOrUpdateRoles(){
        if (roles!=null){
            app.writableDb.delete(INPUT_REQUEST_HAS_ROLE_TABLE, getWhereClause(), null);
            for(Role role:roles){
                app.writableDb.insert(INPUT_REQUEST_HAS_ROLE_TABLE, null, getRoleLinkContentValues(idInputRequest, role.getIdRole()));
            }
        }
    }

    private void insertOrUpdateCheckoutRules(){
        if (checkoutRules!=null){
            app.writableDb.delete(INPUT_REQUEST_HAS_CHECKOUT_RULE_TABLE, getWhereClause(), null);
            for(CheckoutRule checkoutRule:checkoutRules){
                app.writableDb.insert(INPUT_REQUEST_HAS_CHECKOUT_RULE_TABLE, null, getCheckoutRuleLinkContentValues(idInputRequest, checkoutRule.getIdCheckoutRule()));
            }
        }
    }

    private ContentValues getInputRequestLinkContentValues(InputRequest inputRequest){
        ContentValues values = new ContentValues();
        values.put(ID_INPUT_REQUEST_COLUMN, idInputRequest);
        values.put(ID_INPUT_REQUEST_1_COLUMN, inputRequest.getIdInputRequest());
        return values;
    }

    private ContentValues getRoleLinkContentValues(int idInputRequest, int idRole){
        ContentValues values = new ContentValues();
        values.put(ID_INPUT_REQUEST_COLUMN, idInputRequest);
        values.put("idRole", idRole);
        return values;
    }

    private ContentValues getCheckoutRuleLinkContentValues(int idInputRequest, int idCheckoutRule){
        ContentValues values = new ContentValues();
        values.put(ID_INPUT_REQUEST_COLUMN, idInputRequest);
        values.put(ID_CHECKOUT_RULE_COLUMN, idCheckoutRule);
        return values;
    }

    /**
     * Example: idInputRequest 12 gives "idInputRequest=12". That clause deletes this request's
     * rows in each link table.
     */
    private String getWhereClause(){
        return ID_INPUT_REQUEST_COLUMN+"="+idInputRequest;
    }

    /**
     * Type columns are put only when their objects exist. Because CONFLICT_REPLACE deletes the old
     * row and inserts a new one, a missing type object leaves that column NULL afterwards.
     */
    private ContentValues getContentValues(){
        ContentValues values = new ContentValues();
        values.put(ID_INPUT_REQUEST_COLUMN, idInputRequest);
        values.put(LABEL_COLUMN, label);
        values.put(MANDATORY_COLUMN, mandatory);
        values.put(SORT_INDEX_COLUMN, sortIndex);
        if (inputResponseType!=null){
            values.put(INPUT_RESPONSE_TYPE_COLUMN, inputResponseType.getIdInputResponseType());
        }
        if (checkoutType!=null){
            values.put(CHECKOUT_TYPE_COLUMN, checkoutType.getIdCheckoutType());
        }
        if (inputRequestType!=null){
            values.put(INPUT_REQUEST_TYPE_COLUMN, inputRequestType.getIdInputRequestType());
        }
        return values;
    }

    /**
     * Joins Address_has_InputRequest to InputRequest for the given address, ordered by sortIndex.
     * An address with no links gives an empty list, and each result loads its whole subtree.
     */
    public static ArrayList<InputRequest> findAllByAddress(int idAddress){
        ArrayList<InputRequest> inputRequests=new ArrayList<InputRequest>();
        String[] selectionArgs={String.valueOf(idAddress)};
        SQLiteDatabase db = App.getInstance().writableDb;
        Cursor c = db.rawQuery(getFindByAddressQuery(), selectionArgs);
        while (c.moveToNext()) {
            inputRequests.add(createInputRequestFromCursor(c, ID_INPUT_REQUEST_COLUMN));
        }
        c.close();
        return inputRequests;
    }

    /**
     * Works like findAllByAddress but through Restaurant_has_InputRequest, keyed by idRestaurant.
     */
    public static ArrayList<InputRequest> findAllByRestaurant(int idRestaurant){
        ArrayList<InputRequest> inputRequests=new ArrayList<InputRequest>();
        String[] selectionArgs={String.valueOf(idRestaurant)};
        SQLiteDatabase db = App.getInstance().writableDb;
        Cursor c = db.rawQuery(getFindByRestaurantQuery(), selectionArgs);
        while (c.moveToNext()) {
            inputRequests.add(createInputRequestFromCursor(c, ID_INPUT_REQUEST_COLUMN));
        }
        c.close();
        return inputRequests;
    }

    /**
     * Returns the children of one request: link rows whose parent column matches, joined to
     * InputRequest on the child id.
     */
    private static ArrayList<InputRequest> findAllByIdInputRequest(int idInputRequest){
        ArrayList<InputRequest> inputRequests=new ArrayList<InputRequest>();
        String[] selectionArgs={String.valueOf(idInputRequest)};
        SQLiteDatabase db = App.getInstance().writableDb;
        Cursor c = db.rawQuery(getFindByInputRequestQuery(), selectionArgs);
        while (c.moveToNext()) {
            // The link table's idInputRequest holds the parent id, and the joined InputRequest row
            // repeats that column name, so idInputRequest1 is the column that holds the child's
            // own id without ambiguity.
            inputRequests.add(createInputRequestFromCursor(c, ID_INPUT_REQUEST_1_COLUMN));
        }
        c.close();
        return inputRequests;
    }

    /**
     * idColumn names the column holding this request's own id, which differs between the top-level
     * USING joins and the child query. The sort-index and type columns must be non-NULL, because
     * Integer.parseInt of a null string throws NumberFormatException.
     */
    private static InputRequest createInputRequestFromCursor(Cursor c, String idColumn) {
        InputRequest inputRequest=new InputRequest();
        inputRequest.setIdInputRequest(Integer.parseInt(c.getString(c.getColumnIndex(idColumn))));
        inputRequest.setLabel(c.getString(c.getColumnIndex(LABEL_COLUMN)));
        // mandatory counts as true only when the stored value reads as 1.
        inputRequest.setMandatory(c.getInt(c.getColumnIndex(MANDATORY_COLUMN)) == 1);
        inputRequest.setSortIndex(Integer.parseInt(c.getString(c.getColumnIndex(SORT_INDEX_COLUMN))));
        inputRequest.setIdInputResponseType(Integer.parseInt(c.getString(c.getColumnIndex(INPUT_RESPONSE_TYPE_COLUMN))));
        inputRequest.setIdCheckoutType(Integer.parseInt(c.getString(c.getColumnIndex(CHECKOUT_TYPE_COLUMN))));
        inputRequest.setIdInputRequestType(Integer.parseInt(c.getString(c.getColumnIndex(INPUT_REQUEST_TYPE_COLUMN))));
        // Each loaded request runs separate queries for its roles, its children and its rules, and
        // every child recurses the same way, so loading a tree costs several queries per node.
        inputRequest.roles=Role.findByInputRequest(inputRequest.idInputRequest);
        inputRequest.inputRequests=InputRequest.findAllByIdInputRequest(inputRequest.idInputRequest);
        inputRequest.checkoutRules= CheckoutRule.findAll(inputRequest.idInputRequest);
        return inputRequest;
    }

    /**
     * Cached after the first call. It is not synchronised, so two threads may both build it, with
     * the same result.
     */
    private static transient String findByRestaurantQuery=null;
    private static String getFindByRestaurantQuery(){
        if (findByRestaurantQuery==null) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM ");
            // Example output: SELECT * FROM Restaurant_has_InputRequest JOIN InputRequest
            // USING(idInputRequest) WHERE idRestaurant=? ORDER BY sortIndex.
            sb.append("Restaurant_has_InputRequest");
            sb.append(" JOIN ");
            sb.append(INPUT_REQUEST_TABLE);
            sb.append(" USING(");
            sb.append(ID_INPUT_REQUEST_COLUMN);
            sb.append(") WHERE ");
            sb.append("idRestaurant");
            sb.append("=?");
            sb.append(" ORDER BY ");
            sb.append(SORT_INDEX_COLUMN);
            findByRestaurantQuery = sb.toString();
        }
        return findByRestaurantQuery;
    }
    private static transient String findByAddressQuery=null;
    private static String getFindByAddressQuery(){
        if (findByAddressQuery==null) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM ");
            sb.append("Address_has_InputRequest");
            sb.append(" JOIN ");
            sb.append(INPUT_REQUEST_TABLE);
            sb.append(" USING(");
            sb.append(ID_INPUT_REQUEST_COLUMN);
            sb.append(") WHERE ");
            sb.append("idAddress");
            sb.append("=?");
            sb.append(" ORDER BY ");
            sb.append(SORT_INDEX_COLUMN);
            findByAddressQuery = sb.toString();
        }
        return findByAddressQuery;
    }

    private static transient String findByInputRequestQuery=null;
    /**
     * Example output: SELECT * FROM InputRequest_has_InputRequest JOIN InputRequest ON
     * idInputRequest1=InputRequest.idInputRequest WHERE
     * InputRequest_has_InputRequest.idInputRequest=? ORDER BY sortIndex. Both tables have an
     * idInputRequest column, so each use is qualified with its table name.
     */
    private static String getFindByInputRequestQuery(){
        if (findByInputRequestQuery==null) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM ");
            sb.append(INPUT_REQUEST_HAS_INPUT_REQUEST_TABLE);
            sb.append(" JOIN ");
            sb.append(INPUT_REQUEST_TABLE);
            sb.append(" ON ");
            sb.append(ID_INPUT_REQUEST_1_COLUMN);
            sb.append("=");
            sb.append(INPUT_REQUEST_TABLE);
            sb.append(".");
            sb.append(ID_INPUT_REQUEST_COLUMN);
            sb.append(" WHERE ");
            sb.append(INPUT_REQUEST_HAS_INPUT_REQUEST_TABLE);
            sb.append(".");
            sb.append(ID_INPUT_REQUEST_COLUMN);
            sb.append("=?");
            sb.append(" ORDER BY ");
            sb.append(SORT_INDEX_COLUMN);
            findByInputRequestQuery = sb.toString();
        }
        return findByInputRequestQuery;
    }

    private static transient String findRolesQuery=null;
    private static String getFindRolesQuery(){
        if (findByInputRequestQuery==null) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM ");
            sb.append(INPUT_REQUEST_HAS_INPUT_REQUEST_TABLE);
            sb.append(" JOIN ");
            sb.append(INPUT_REQUEST_TABLE);
            sb.append(" ON ");
            sb.append(ID_INPUT_REQUEST_1_COLUMN);
            sb.append("=");
            sb.append(INPUT_REQUEST_TABLE);
            sb.append(".");
            sb.append(ID_INPUT_REQUEST_COLUMN);
            sb.append(" WHERE ");
            sb.append(INPUT_REQUEST_HAS_INPUT_REQUEST_TABLE);
            sb.append(".");
            sb.append(ID_INPUT_REQUEST_COLUMN);
            sb.append("=?");
            sb.append(" ORDER BY ");
            sb.append(SORT_INDEX_COLUMN);
            findByInputRequestQuery = sb.toString();
        }
        return findByInputRequestQuery;
    }
}
