/*
 * Turns an already-parsed tree of maps and lists into ProductsDataModel entries, one per product
 * instance, each holding the instance id, product name, config string and enabled flag. Two
 * top-level shapes are read. With more than one item, each map item is itself a product. With a
 * single item, the product sits under that item's "product" key. Either way "instances" may be a
 * single map or a list of instance maps. Any exception is logged and the list built so far is
 * returned, and the result is null when nothing was added.
 */
package com.pelnobex.campusm.iaap;

import app.helpers.AppHelpers;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * FORMAT:
 * ___________
        product:<struct>
            name:string
            instances:<array>
            instance:<struct>
                id
                enabled
                config
 */
public class ProductsXMLParser {

    /**
     * Top-level items; each is expected to be a map or a list.
     */
    ArrayList<Object> rawItems;

    public ProductsXMLParser (ArrayList<Object> rawItems){
        this.rawItems = rawItems;
    }

    public ArrayList<ProductsDataModel> getListOfProducts(){

        ArrayList<Object> iProductsArrayList = null;
        ArrayList<ProductsDataModel> productsDataModels = null;

        try{
        
            if( rawItems != null ) {
           
                // Any item that is neither a map nor a list makes the whole method return null,
                // even when the other items are fine.
                iProductsArrayList = new ArrayList<Object>();

                for( int i = 0; i < rawItems.size(); i++ ) {
                    if( rawItems.get( i ) instanceof HashMap )
                        iProductsArrayList.add( (HashMap) rawItems.get( i ) );
                    else if( rawItems.get( i ) instanceof ArrayList )
                        iProductsArrayList.add( (ArrayList) rawItems.get( i ) );
                    else
                        return null;
                }

                // With several items, list items are skipped and only maps are read as products.
                if( iProductsArrayList.size() > 1 ) {
                    for( int i = 0; i < iProductsArrayList.size(); i++ ) {

                        if( iProductsArrayList.get( i ) instanceof HashMap ) {
                            ProductsDataModel dataModel = null;

                            // Each map here is read directly as a product with "name" and
                            // "instances" keys.
                            HashMap<String, Object> productHashMap = (HashMap) iProductsArrayList.get( i );

                            String productName = (String) productHashMap.get( "name" );

                            ArrayList<HashMap> instances = new ArrayList<>();

                            // A map under "instances" is wrapped into a one-element list and a
                            // list is used as is. When "instances" is missing the list stays empty
                            // and the product adds no model.
                            if (productHashMap.get("instances") != null) {

                                if (productHashMap.get("instances") instanceof HashMap)
                                    instances.add((HashMap) productHashMap.get("instances"));
                                else if (productHashMap.get("instances") instanceof ArrayList)
                                    instances = (ArrayList<HashMap>)productHashMap.get("instances");
                            }

                            if( instances != null ) {
                                // For several instances, each list element is an instance map with
                                // "id", "config" and "enabled" keys.
                                if( instances.size() > 1 ) {

                                        for( int k = 0; k < instances.size(); k++ ) {
                                            HashMap<String, Object> instance = (HashMap<String, Object>) instances.get( k );

                                            dataModel = new ProductsDataModel();
                                            // "id" must be a numeric string; a parse failure jumps
                                            // to the catch and skips every later product.
                                            dataModel.setProductInstanceId( Integer.parseInt( (String) instance.get( "id" ) ) );
                                            dataModel.setProductName( productName );
                                            dataModel.setProductConfig( (String) instance.get( "config" ) );
                                            dataModel.setIsproductEnabled( (String) instance.get( "enabled" ) );

                                            if( productsDataModels == null ) {
                                                productsDataModels = new ArrayList<ProductsDataModel>();
                                               
                                                productsDataModels.add( dataModel );
                                            }
                                            else
                                               productsDataModels.add( dataModel );
                                        }
                                    }
                                    else if( instances.size() == 1 ) {
                                    // A single instance is read again from "instances" as
                                    // {instance:{id,config,enabled}}. A one-element list in that
                                    // spot fails the cast, and the catch ends parsing.
                                    HashMap<String, Object> instancesHashMap = (HashMap<String, Object>) productHashMap.get( "instances" );
                                    HashMap<String, Object> instance = (HashMap<String, Object>) instancesHashMap.get( "instance" );

                                    dataModel = new ProductsDataModel();
                                    dataModel.setProductInstanceId( Integer.parseInt((String) instance.get( "id" )));
                                    dataModel.setProductName( productName );
                                    dataModel.setProductConfig((String) instance.get( "config" ));
                                    dataModel.setIsproductEnabled((String) instance.get( "enabled" ));

                                    if( productsDataModels == null ){
                                        productsDataModels = new ArrayList<ProductsDataModel>();
                                        productsDataModels.add( dataModel );
                                    }
                                    else
                                        productsDataModels.add( dataModel );

                                }
                            }
                        }
                    }
                }
                else {
                    // The single item must hold its product under "product", e.g.
                    // {product:{name:..., instances:...}}. An empty rawItems also arrives here,
                    // where get(0) throws, and the logged result is null.
                    HashMap<String, Object> innerHashMap = (HashMap) iProductsArrayList.get( 0 );
                    HashMap<String, Object> productHashMap = (HashMap) innerHashMap.get( "product" );

                    ProductsDataModel dataModel;

                    ArrayList<HashMap> instances = new ArrayList<>();

                    // Same normalisation of "instances" as in the multi-item branch above.
                    if(productHashMap.get("instances") != null) {

                        if (productHashMap.get("instances") instanceof HashMap)
                            instances.add((HashMap<String, Object>) productHashMap.get("instances"));
                        else if (productHashMap.get("instances") instanceof ArrayList)
                            instances = (ArrayList<HashMap>)productHashMap.get("instances");
                    }

                    if( instances != null ) {
                        if( instances.size() > 1 ) {
                            for( int k = 0; k < instances.size(); k++ ) {
                                HashMap<String, Object> instance = (HashMap<String, Object>) instances.get( k );

                                dataModel = new ProductsDataModel();
                                dataModel.setProductInstanceId( Integer.parseInt( (String) instance.get( "id" ) ) );
                                dataModel.setProductName((String) productHashMap.get( "name" ) );
                                dataModel.setProductConfig((String) instance.get( "config" ) );
                                dataModel.setIsproductEnabled((String) instance.get( "enabled" ) );

                                if( productsDataModels == null ) {
                                    productsDataModels = new ArrayList<ProductsDataModel>();

                                    productsDataModels.add( dataModel );
                                }
                                else
                                    productsDataModels.add( dataModel );
                            }
                        }
                        else if (instances.size() == 1) {

                            HashMap<String, Object> instancesHashMap = (HashMap<String, Object>) productHashMap.get("instances");
                            HashMap<String, Object> instance = (HashMap<String, Object>) instancesHashMap.get("instance");

                            dataModel = new ProductsDataModel();
                            dataModel.setProductInstanceId(Integer.parseInt((String) instance.get( "id" )));
                            dataModel.setProductName( (String) productHashMap.get( "name" ) );
                            dataModel.setProductConfig( (String) instance.get( "config" ) );
                            dataModel.setIsproductEnabled( (String) instance.get( "enabled" ) );

                            // A fresh list is safe here, since nothing can have been added earlier
                            // on this path.
                            productsDataModels = new ArrayList<ProductsDataModel>();
                            productsDataModels.add( dataModel );

                        }

                    }
                }
            }
        }
        catch( Exception e ){
            AppHelpers.logError( e, new StringBuilder(), "ProductsXMLParser : getListOfProducts : " );
        }
        // Returns null when the input was null or produced no instances.
        return productsDataModels;
    }

}
