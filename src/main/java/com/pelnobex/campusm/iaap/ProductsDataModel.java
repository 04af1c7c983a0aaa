package com.pelnobex.campusm.iaap;

/**
 * One instance of a product sent in /startup (products.product.instances.instance), as stored in
 * the iaap_product_details table. isproductEnabled keeps the server's text ("true"/"false").
 */
public class ProductsDataModel {

    private int productInstanceId;
    private String productName;
    private String productConfig;
    private String isproductEnabled;
    private String productUrl;

    public int getProductInstanceId() {
        return productInstanceId;
    }

    public void setProductInstanceId( int productInstanceId ) {
        this.productInstanceId = productInstanceId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName( String productName ) {
        this.productName = productName;
    }

    /** The instance's JSON configuration text. */
    public String getProductConfig() {
        return productConfig;
    }

    public void setProductConfig( String productConfig ) {
        this.productConfig = productConfig;
    }

    public String isIsproductEnabled() {
        return isproductEnabled;
    }

    public void setIsproductEnabled( String isproductEnabled ) {
        this.isproductEnabled = isproductEnabled;
    }

    /** The product screen URL the instance is shown with (set by ProductsFragment). */
    public void setProductUrl( String productUrl ) {
        this.productUrl = productUrl;
    }
}
