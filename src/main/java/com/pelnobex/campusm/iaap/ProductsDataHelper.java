package com.pelnobex.campusm.iaap;

import android.database.Cursor;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.cmApp;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

/**
 * Reads and writes the products of the current profile in the iaap_product_details table that
 * DataHelper creates (and clears with deleteProductsData). product_instance is the key, so storing
 * an instance again replaces it.
 */
public class ProductsDataHelper {

    private static final String TABLE = "iaap_product_details";
    private static final String[] COLUMNS = { "product_instance", "product_name", "product_json_config", "product_enabled" };

    cmApp app;
    SQLiteDatabase database;

    public ProductsDataHelper( cmApp app ) {
        this.app = app;
        this.database = app.getDataHelper().getDb();
    }

    private String getProfileId() {
        return ( app.profileId != null ) ? app.profileId : "";
    }

    private static String notNull( String value ) {
        return ( value != null ) ? value : "";
    }

    /**
     * Stores the products parsed from /startup for the current profile. A null list (no products
     * parsed) stores nothing.
     */
    public void insertProductDetails( ArrayList<ProductsDataModel> products ) {
        if( products == null )
            return;

        try {
            database.beginTransaction();
            try {
                SQLiteStatement statement = database.compileStatement( "replace into " + TABLE
                        + "(profileId, product_instance, product_name, product_json_config, product_enabled) values (?,?,?,?,?)" );
                for( ProductsDataModel product : products ) {
                    statement.bindString( 1, getProfileId() );
                    statement.bindString( 2, String.valueOf( product.getProductInstanceId() ) );
                    statement.bindString( 3, notNull( product.getProductName() ) );
                    statement.bindString( 4, notNull( product.getProductConfig() ) );
                    statement.bindString( 5, notNull( product.isIsproductEnabled() ) );
                    statement.executeInsert();
                }
                database.setTransactionSuccessful();
            }
            finally {
                database.endTransaction();
            }
        }
        catch( Exception e ) {
            AppHelpers.logError( e, new StringBuilder(), "ProductsDataHelper : insertProductDetails : " );
        }
    }

    /** All stored instances of the current profile, in the order they were stored. */
    public ArrayList<ProductsDataModel> getAllProductDetails() {
        return query( "profileId = ?", new String[] { getProfileId() }, "rowid" );
    }

    /**
     * The instance of the named product (the name is matched without regard to case). With
     * several instances an enabled one comes first.
     */
    public ProductsDataModel getProductDetailsByName( String productName ) {
        if( productName == null )
            return null;

        ArrayList<ProductsDataModel> found = query( "profileId = ? AND product_name = ? COLLATE NOCASE",
                new String[] { getProfileId(), productName }, "(product_enabled = 'true') DESC, rowid" );
        return found.isEmpty() ? null : found.get( 0 );
    }

    public ProductsDataModel getProductDetailsById( int productInstanceId ) {
        ArrayList<ProductsDataModel> found = query( "profileId = ? AND product_instance = ?",
                new String[] { getProfileId(), String.valueOf( productInstanceId ) }, null );
        return found.isEmpty() ? null : found.get( 0 );
    }

    private ArrayList<ProductsDataModel> query( String selection, String[] args, String orderBy ) {
        ArrayList<ProductsDataModel> products = new ArrayList<ProductsDataModel>();
        Cursor cursor = null;
        try {
            cursor = database.query( TABLE, COLUMNS, selection, args, null, null, orderBy );
            while( cursor.moveToNext() ) {
                ProductsDataModel product = new ProductsDataModel();
                try {
                    product.setProductInstanceId( Integer.parseInt( cursor.getString( 0 ) ) );
                }
                catch( NumberFormatException e ) {
                    AppHelpers.logError( e, new StringBuilder(), "ProductsDataHelper : query : " );
                }
                product.setProductName( cursor.getString( 1 ) );
                product.setProductConfig( cursor.getString( 2 ) );
                product.setIsproductEnabled( cursor.getString( 3 ) );
                products.add( product );
            }
        }
        catch( Exception e ) {
            AppHelpers.logError( e, new StringBuilder(), "ProductsDataHelper : query : " );
        }
        finally {
            if( cursor != null && !cursor.isClosed() )
                cursor.close();
        }
        return products;
    }
}
