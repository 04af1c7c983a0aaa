package com.pelnobex.campusm.util;

import android.os.Environment;

import com.pelnobex.campusm.cmApp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.dom4j.io.SAXReader;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Class for legacy loading of data structures containing all strings
 */
public class LegacyHelper {

    // Resolves every external entity to empty content so parsing never reads outside resources
    private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }
    };

    //This is a legacy way of loading ArrayList and HashMap original structures containing all String items.
    //This is how the IHM data sctructure used to work.
    //Do not call it unless you know what you are doing - loading of other ArrayList or HashMap structures will fail from within this method.
    //All it will do is strip out all but the String elements from the data structure which is loaded.
    //Any IHMs from old apps were stored in XML format, so this method is needed to load old IHMs.
    public static ArrayList<Object> LEGACY_loadArrayListState(String key, String inputStream) {
        ArrayList<Object> AL = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
            Document doc = builder.parse(new InputSource(new StringReader(inputStream)));

            HashMap<String,Object> HM = new HashMap<String,Object>();

            exploreSerialisedXML(doc, HM, false);

            // A key missing from the parsed map also lands in the else branch and throws on the
            // cast or get. The catch then returns null.
            if (HM.get(key) instanceof ArrayList) {
                AL = (ArrayList<Object>) HM.get(key);
            } else {//not an arraylist stored???
                AL = new ArrayList<Object>();
                AL.add(((HashMap<String,Object>) HM.get(key)).get("HashMap"));//load as HashMap
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return AL;
    }

    //Method to convert any HashMaps or ArrayLists from earlier versions into NHMs or NALs.
    public static ArrayList<Object> UPGRADE_loadArrayListState(cmApp CM_APP, String k, Boolean encrypted) {

        ArrayList<Object> AL = null;
        String inputStream = null;

        try {
            String fileName = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "com.pelnobex.campusm.barcelona" + File.separator + k + ".bin";


            BufferedInputStream IS = new BufferedInputStream(new FileInputStream(fileName), 4096); //EXT REQUIRED
            if (encrypted) {
                inputStream = SimpleCrypto.decrypt("REPLACE_WITH_CRYPTO_SEED", NetworkHelper.convertStreamToString(IS));
            } else {
                inputStream = NetworkHelper.convertStreamToString(IS);
            }

            ArrayList<Object> AR = null;

            SAXReader xmlReader = new SAXReader();
            xmlReader.setEntityResolver(NO_EXTERNAL_ENTITIES);
            xmlReader.setMergeAdjacentText(true);


            org.dom4j.Document doc = xmlReader.read(new StringReader(inputStream));

            HashMap<String, Object> HM = new HashMap<String, Object>();

            NetworkHelper.dom4jExploreSerialisedXML(doc.getRootElement(), HM, false);

            if (HM.get(k) instanceof ArrayList) {
                AL = (ArrayList<Object>) HM.get(k);
            } else {//not an arraylist stored???
                HashMap<String, Object> MHM = (HashMap<String, Object>) HM.get(k);

                AR = new ArrayList<Object>();

                if (MHM.containsKey("ArrayItem")) {
                    AR.add(((HashMap<String, Object>) HM.get(k)).get("ArrayItem"));//remove the wrapping arraylist elements
                } else if (MHM.containsKey("HashMap")) {
                    AR.add(((HashMap<String, Object>) HM.get(k)).get("HashMap"));//remove the wrapping arraylist elements
                }

                AL = AR;
            }

            //it has it's original key, so update the AL so next time it will load properly.
            CM_APP.saveArrayListState(AL, k, encrypted);

            File IHM = new File(fileName);
            IHM.delete();

        } catch (Exception e) {

            // Parsing with dom4j failed, so fall back to the older DOM walker. This works only
            // when the content was decrypted or read successfully.
            if (inputStream != null && !inputStream.equals("")) {//will work if legacy serialised XML of IHM items.
                AL = LEGACY_loadArrayListState(k, inputStream);
            }
        }

        return AL;
    }

    //Method to convert any HashMaps or ArrayLists from earlier versions into NHMs or NALs.
    public static HashMap<String, Object> UPGRADE_loadHashMapState(cmApp cm_app, String k, boolean encrypted) {

        HashMap<String, Object> HM = null;

        try {
            String fileName = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "com.pelnobex.campusm.barcelona" + File.separator + k + ".bin";

            BufferedInputStream IS = new BufferedInputStream(new FileInputStream(fileName), 4096); //EXT REQUIRED

            String inputStream;
            if (encrypted) {
                inputStream = SimpleCrypto.decrypt("REPLACE_WITH_CRYPTO_SEED", NetworkHelper.convertStreamToString(IS));
            } else {
                inputStream = NetworkHelper.convertStreamToString(IS);
            }

            SAXReader xmlReader = new SAXReader();
            xmlReader.setEntityResolver(NO_EXTERNAL_ENTITIES);
            xmlReader.setMergeAdjacentText(true);

            org.dom4j.Document doc = xmlReader.read(new StringReader(inputStream));

            HashMap<String, Object> UPDATED_HASH_MAP = new HashMap<String, Object>();
            NetworkHelper.dom4jExploreSerialisedXML(doc.getRootElement(), UPDATED_HASH_MAP, false);

            HM = (HashMap<String, Object>) UPDATED_HASH_MAP.get(k);

            // If the root carries no entry named by the key, the whole unwrapped map is kept
            // instead. An empty parse leaves HM null.
            if (HM == null && UPDATED_HASH_MAP.size() > 0) {
                HM = UPDATED_HASH_MAP;
            }

            //it has unwrapped data without it's original key, so
            // update the HM so it will load properly next time it is loaded.
            cm_app.saveHashMapState(HM, k, encrypted);

            File IHM = new File(fileName);
            IHM.delete();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return HM;
    }

    //This method is used to load serialised IHM items represented in legacy serialised XML format.
    public static void exploreSerialisedXML(Node n, Object HM, Boolean isArray) {

        for (int i = 0; i < n.getChildNodes().getLength(); i++) {
            Node CN = n.getChildNodes().item(i);
            Boolean pushValue = false;
            // A node counts as a container only if its first child is an element. Text-first nodes
            // are read as leaves.
            if (CN.getChildNodes().getLength() > 0) {//not a single node should be a HM
                if (CN.getChildNodes().item(0).getNodeType() == Node.ELEMENT_NODE) {//first move down to child here
                    pushValue = true;
                }
            }

            if (pushValue) {
                //lets see if it is a **legacy** ARRAYLIST then
                Boolean isArr = false;
                // A container is a list only when its first two children share a key, using
                // keyname over node name. A single-child container becomes a map.
                if (CN.getChildNodes().getLength() > 1) {
                    String ARC = CN.getChildNodes().item(0).getNodeName();

                    if (CN.getChildNodes().item(0).hasAttributes()) {//if it has a keyname, this over rides node name
                        for (int na = 0; na < CN.getChildNodes().item(0).getAttributes().getLength(); na++) {
                            Node attr = CN.getChildNodes().item(0).getAttributes().item(na);
                            if (attr.getNodeName().equals("keyname")) {
                                ARC = attr.getNodeValue();
                                break;
                            }
                        }
                    }

                    String NEXT_ARC = CN.getChildNodes().item(1).getNodeName();

                    if (CN.getChildNodes().item(1).hasAttributes()) {//if it has a keyname, this over rides node name
                        for (int na = 0; na < CN.getChildNodes().item(1).getAttributes().getLength(); na++) {
                            Node attr = CN.getChildNodes().item(1).getAttributes().item(na);
                            if (attr.getNodeName().equals("keyname")) {
                                NEXT_ARC = attr.getNodeValue();
                                break;
                            }
                        }
                    }

                    if (ARC.equals(NEXT_ARC)) {
                        isArr = true;//first two children share a key, so treat it as a list
                    }

                }//so is this arraylist or hashmap??

                Object IHM = null;
                if (isArr) {
                    IHM = new ArrayList<Object>();
                } else {
                    IHM = new HashMap<String, Object>();
                }

                if (HM instanceof HashMap) {

                    String KEY = CN.getNodeName();
                    if (CN.hasAttributes()) {//if it has a keyname, this over rides node name
                        for (int na = 0; na < CN.getAttributes().getLength(); na++) {
                            Node attr = CN.getAttributes().item(na);
                            // This loop takes the last keyname attribute; the child loops above
                            // take the first. Duplicate keys in one map overwrite earlier entries.
                            if (attr.getNodeName().equals("keyname")) {
                                KEY = attr.getNodeValue();
                            }
                        }
                    }

                    ((HashMap<String, Object>) HM).put(KEY, IHM);

                    exploreSerialisedXML(CN, IHM, false);
                } else {//arraylist
                    ((ArrayList<Object>) HM).add(IHM);
                    exploreSerialisedXML(CN, IHM, true);
                }
            } else {//leaf node: add its text value
                // An empty element yields "", never null, so leaf values are always strings.
                String push = "";
                if (CN.getChildNodes().getLength() > 0) {
                    if (CN.getChildNodes().item(0).getNodeValue() != null) {
                        push = CN.getChildNodes().item(0).getNodeValue();
                    }
                }

                if (HM instanceof HashMap) {

                    String KEY = CN.getNodeName();
                    if (CN.hasAttributes()) {//if it has a keyname, this over rides node name
                        for (int na = 0; na < CN.getAttributes().getLength(); na++) {
                            Node attr = CN.getAttributes().item(na);
                            if (attr.getNodeName().equals("keyname")) {
                                KEY = attr.getNodeValue();
                            }
                        }
                    }

                    ((HashMap<String, Object>) HM).put(KEY, push);
                } else {//arraylist
                    ((ArrayList<Object>) HM).add(push);
                }
            }
        }

    }
}
