/*
 * Reads a parsed HL7 message from a memory cache and returns the values of one chosen segment,
 * field, component or subcomponent, one value per getMessage call. The cache key is the message
 * control id carried as the text of the incoming message. Configuration options drive both halves
 * of the class. initialize and environmentChanged load the segment schema for the chosen Version
 * and refill the allowable values of the SegmentName, Field, Composite and SubComposite options,
 * so that each choice narrows the next. getMessage runs one of four get...Info lookups, which fill
 * the shared iterator, then drains it across later calls.
 */
package com.altevio.component.hl7.function;

import com.altevio.component.core.DataHolder;
import com.altevio.component.core.VerticalException;
import com.altevio.component.data.CacheableObject;
import com.altevio.component.exception.CacheException;
import com.altevio.component.hl7.core.HL7ComplexDataHolder;
import com.altevio.component.hl7.core.HL7Composite;
import com.altevio.component.hl7.core.HL7Field;
import com.altevio.component.hl7.core.HL7Segment;
import com.altevio.component.hl7.helper.HL7FieldLoaderHandler;
import com.altevio.component.hl7.helper.HL7SegmentLoaderHandler;
import com.altevio.component.hl7.helper.Library;
import com.altevio.component.util.CommonUtils;
import com.altevio.component.util.ComponentLogger;
import com.altevio.component.util.MessageCache;
import com.altevio.component.util.MessageCacheFactory;
import com.altevio.cosmos.CosmosException;
import com.altevio.cosmos.component.Environment;
import com.altevio.cosmos.component.EnvironmentChangeEvent;
import com.altevio.cosmos.component.EnvironmentChangeListener;
import com.altevio.cosmos.component.OptionMetadata;
import com.altevio.cosmos.component.util.ErrorCode;
import com.altevio.cosmos.component.util.IteratorComponentBase;
import com.altevio.cosmos.messaging.Message;
import com.altevio.cosmos.messaging.TextMessage;
import com.altevio.cosmos.util.LogLevel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Plays the role of a message source: values found by the lookups are handed out one per call
 * until none remain.
 */
public class GetSegmentComponent 
    extends IteratorComponentBase implements EnvironmentChangeListener {
    
    /**
     * Set in initialize; every option read, metadata change and log write goes through it.
     */
    private Environment env = null;    
    /**
     * Every lookup asks MessageCacheFactory for the cache of this type, so producers must have
     * stored the parsed message there under its control id.
     */
    private static final String CACHE_TYPE = "Memory";    
    /**
     * Null means no lookup is in progress. getMessage builds it on the first call, and clears it
     * when it runs out or a lookup fails; its elements are cast to String when handed out.
     */
    private Iterator iterator = null;
    /**
     * Sorted by segment name, so SegmentName values are offered in alphabetical order; stays null
     * until loadSegments runs, which createFields and createComposite check for.
     */
    private Map segmentMap = null;
    /**
     * Value of the Match option that stops a lookup at its first hit; any other integer collects
     * every match.
     */
    private static final int RETURN_FIRST = 0;        
        
    /**
     * The licence check runs first, and a non-zero result is returned as is, before the listener
     * is registered. The schema is loaded only when SchemaBasePath is already set; otherwise the
     * option lists are filled later, when environmentChanged sees that option.
     */
    public int initialize() {
        
        env = getEnvironment();   
        int retCode = CommonUtils.checkLicence ("QAMXMSGMANIP", env);
        if (retCode != 0) {
            return retCode;
        }
        // Registered before loading, so option edits made after initialization rebuild the
        // dependent lists.
        env.addEnvironmentChangeListener(this);
        try {
            if( env.getOption("SchemaBasePath") != null) {
                loadSegments();
                createFields();
            }
        } catch (Exception ex) {
            // Any loading failure, including one from createFields, makes initialize return
            // ERR_CREATERR.
            logException (ErrorCode.ERR_CREATERR, 
                "Error in loading segments. Reason. " + ex.getMessage());
            return ErrorCode.ERR_CREATERR.getValue();
        }
        return ErrorCode.ERR_OK.getValue();               
    }
    
    /**
     * No external connection is held, so the component always reports itself connected.
     */
    public boolean isConnected() {
        return true;
    }   
              
    /**
     * The incoming message must be a TextMessage whose text is the control id; its text is
     * overwritten with the next found value. Returns ERR_NOSOURCE once the values are used up.
     */
    public int getMessage(Message message, String queue) {
        
        int retCode = ErrorCode.ERR_OK.getValue(); 
        TextMessage source = (TextMessage)message;
        
        try {  
            // Only the first call of a sequence reads the control id and runs a lookup; later
            // calls ignore the incoming text and keep draining the iterator.
            if (iterator == null) {                 
                String msgCntrlId = source.getText();
                if(msgCntrlId == null || msgCntrlId.trim().length() == 0) {
                    logException (ErrorCode.ERR_READERR, 
                        "Message Control Id is NULL or empty");
                    return ErrorCode.ERR_READERR.getValue();                
                }
                // Compared against RETURN_FIRST by the lookups: 0 keeps only the first match.
                int returnType = Integer.parseInt(env.getOption("Match"));
                String segName = env.getOption("SegmentName");                
                String segSequenceStr = env.getOption("SegmentSequence");
                // -1 means any segment sequence. A blank value and 0 both end up as -1; for
                // example "2" keeps only segment holders whose schema sequence is 2.
                int segSequence = -1;
                if (segSequenceStr != null && segSequenceStr.trim().length() != 0) {
                    segSequence = Integer.parseInt(segSequenceStr);
                }
                if (segSequence == 0) {
                    segSequence = -1;
                }
                // The most specific enabled level wins. Without FieldRequired the whole segment is
                // returned. The subcomponent path also needs the SubComposite metadata to exist,
                // which only createSubComposite defines.
                String fldRequired = env.getOption("FieldRequired");
                if (fldRequired.equalsIgnoreCase("true")) {
                    String fldName = env.getOption("Field");
                    String compRequired = env.getOption("CompositeRequired");
                    if (compRequired.equalsIgnoreCase("true")) {
                        OptionMetadata subcomp = 
                            env.getOptionMetadata("SubComposite", "GetMessage");
                        if (subcomp != null && 
                            env.getOption("SubComposite Required").equalsIgnoreCase("true")) {
                            getSubCompositeInfo(msgCntrlId, segName, segSequence, fldName, returnType);
                        } else { 
                            getCompositeInfo(msgCntrlId, segName, segSequence, fldName, returnType);
                        }
                    } else {
                        getFieldInfo(msgCntrlId, segName, segSequence, fldName, returnType);
                    }
                } else {
                    getSegmentInfo(msgCntrlId, segName, segSequence, returnType);
                }
            }
        
            //Set the message text
            if (iterator.hasNext()) {
                // Hands out one value per call; the iterator stays set for the next call.
                source.setText((String)iterator.next());
                logInfo("Data found..setting - returning", ErrorCode.ERR_OK);
            } else {
                    logInfo("No data found", ErrorCode.ERR_NOSOURCE);
                    // Reset so the call after this one starts a fresh lookup with the control id
                    // in that message.
                    iterator = null;
                    env.setError(LogLevel.LT_INFO, ErrorCode.ERR_NOSOURCE, 
                        false, "No data found");                    
                    return ErrorCode.ERR_NOSOURCE.getValue();
            }                            
         
        } catch (CosmosException coe) {
            // The iterator is cleared in each failure branch, so the next call starts a new lookup
            // instead of serving part of an old result.
            logException (ErrorCode.ERR_READERR, 
                "Error while reading MessageControlId property. Reason: " + 
                coe.getMessage());
            retCode = ErrorCode.ERR_READERR.getValue();  
            iterator = null;
        } catch (CacheException ce) {
            logException (ErrorCode.ERR_READERR, 
                "Error while getting Info from Cache. Reason: " + 
                ce.getMessage());
            retCode = ErrorCode.ERR_READERR.getValue();  
            iterator = null;
        } catch (VerticalException ve) {
            logException (ErrorCode.ERR_READERR, 
                "Error while getting value from HL7 Value object. Reason: " + 
                ve.getMessage());
            retCode = ErrorCode.ERR_READERR.getValue();  
            iterator = null;
        }
        
        return retCode;        
    }

    /**
     * Points the Library singleton at the schema path, then loads the segment schema for the
     * Version option, or for "2.5" when Version is unset. It also replaces the SegmentName
     * allowable values with the loaded segment names.
     */
    private void loadSegments() throws Exception {                
        Library.getInstance().setBaseSchemaPath(env.getOption("SchemaBasePath"));
        String version = env.getOption("Version");
        if(version == null){
            version = "2.5";
        }
        Map segmap = HL7SegmentLoaderHandler.getInstance().
            loadSchema(version);
        segmentMap = new TreeMap<String, HL7Segment>(segmap);
        Iterator iter = segmentMap.keySet().iterator();
        OptionMetadata omd = env.getOptionMetadata("SegmentName", "GetMessage");
        // Cleared first so that names from an earlier Version do not remain selectable.
        omd.clearAllowableValues();
        while(iter.hasNext()) {
            String segmentName = (String)iter.next();
            omd.addAllowableValue(segmentName, segmentName);
        }
    }   
    
    /**
     * Top-level holders of the cached message are treated as segments and matched by schema name
     * and, unless segSequence is -1, by schema sequence. The value of each matching segment is
     * collected in message order.
     */
    private void getSegmentInfo(String msgCntrlId, String segName, 
        int segSequence, int retType) throws CacheException, VerticalException {
            
        MessageCache cache = 
            MessageCacheFactory.getInstance().getMessageCache(CACHE_TYPE);
        CacheableObject hl7MsgObj = cache.get(msgCntrlId);
        HL7ComplexDataHolder hl7MsgDH = 
            (HL7ComplexDataHolder) hl7MsgObj.getCachedObject();
        
        DataHolder segDH = null;
        List aList = new ArrayList();
        
        for(int i=0; i<hl7MsgDH.getDataHolderCount(); i++) {
            segDH = hl7MsgDH.getDataHolder(i);
            if(segDH.getSchemaClass().getName().equals(segName)) {
                if (segSequence == -1 || 
                    segDH.getSchemaClass().getSequence() == segSequence) {
                    aList.add(segDH.getValue());
                    // With RETURN_FIRST the list ends with one element; when nothing matches it
                    // stays empty and getMessage reports ERR_NOSOURCE.
                    if (retType == RETURN_FIRST)
                        break;                        
                }
            }
        }
        iterator = aList.iterator();        
        return;
    }
    
    /**
     * Uses the same segment filter, then scans the child holders of each matching segment for the
     * field name. Repeated fields with that name each add a value.
     */
    private void getFieldInfo(String msgCntrlId, String segName, 
        int segSequence, String fldName, int retType) 
        throws CacheException, VerticalException {
                
        MessageCache cache = 
            MessageCacheFactory.getInstance().getMessageCache(CACHE_TYPE);
        CacheableObject hl7MsgObj = cache.get(msgCntrlId);
        HL7ComplexDataHolder hl7MsgDH = 
            (HL7ComplexDataHolder) hl7MsgObj.getCachedObject();
        
        HL7ComplexDataHolder segDH = null;
        List aList = new ArrayList();
        
        for(int i=0; i<hl7MsgDH.getDataHolderCount(); i++) {
            segDH = (HL7ComplexDataHolder)hl7MsgDH.getDataHolder(i);
            if(segDH.getSchemaClass().getName().equals(segName)) {
                if (segSequence == -1 || 
                    segDH.getSchemaClass().getSequence() == segSequence) {
                        
                    for(int j=0; j<segDH.getDataHolderCount();j++) {
                        if (segDH.getDataHolder(j).getSchemaClass().
                            getName().equals(fldName)) {
                            aList.add(segDH.getDataHolder(j).getValue());
                            if (retType == RETURN_FIRST) {
                                // Returning early still sets the iterator, which getMessage needs.
                                iterator = aList.iterator();
                                return;
                            }
                        }
                    }                     
                }
            }
        }
        iterator = aList.iterator();
        return;
    }
    
    /**
     * The Composite option has the "sequence-name" form built by createComposite, and its leading
     * number is 1-based; for example "3-..." selects the component holder at index 2 of each
     * matching field.
     */
    private void getCompositeInfo(String msgCntrlId, String segName, 
        int segSequence, String fldName, int retType) 
        throws CacheException, VerticalException {
        
        String[] composite = env.getOption("Composite").split("\\-");
        int compIndex = Integer.parseInt(composite[0]) - 1;
        
        MessageCache cache = MessageCacheFactory.getInstance().
            getMessageCache(CACHE_TYPE);
        CacheableObject hl7MsgObj = cache.get(msgCntrlId);
        HL7ComplexDataHolder hl7MsgDH = 
            (HL7ComplexDataHolder) hl7MsgObj.getCachedObject();
        
        HL7ComplexDataHolder segDH;
        List aList = new ArrayList();
        
        for(int i=0; i<hl7MsgDH.getDataHolderCount(); i++) {
            segDH = (HL7ComplexDataHolder)hl7MsgDH.getDataHolder(i);
            if(segDH.getSchemaClass().getName().equals(segName)) {
                if (segSequence == -1 || 
                    segDH.getSchemaClass().getSequence() == segSequence) {
                        
                    for(int j=0; j<segDH.getDataHolderCount();j++) {
                        // Every child of a matching segment is cast to a complex holder here, not
                        // only the one whose name matches.
                        HL7ComplexDataHolder fldDH = 
                            (HL7ComplexDataHolder)segDH.getDataHolder(j);
                        
                        if (fldDH.getSchemaClass().getName().equals(fldName)) {                            
                            try {
                                aList.add(fldDH.getDataHolder(compIndex).getValue());
                            } catch (IndexOutOfBoundsException ie) {
                                // A field holding fewer components than the index still adds one
                                // entry, an empty string, so the result keeps one value per
                                // matching field.
                                aList.add("");
                            }
                            if (retType == RETURN_FIRST) {                                                                
                                iterator = aList.iterator();    
                                return;
                            }
                        }
                    }                     
                }
            }
        }
        iterator = aList.iterator();  
        return;  
    }

    /**
     * Like getCompositeInfo, with one more level: Composite "2-..." and SubComposite "1-..." read
     * component index 1, then subcomponent index 0 inside it.
     */
    private void getSubCompositeInfo(String msgCntrlId, String segName, 
        int segSequence, String fldName, int retType) 
        throws CacheException, VerticalException {
        
        String[] composite = env.getOption("Composite").split("\\-");
        int compIndex = Integer.parseInt(composite[0]) - 1;
        
        String[] subcomposite = env.getOption("SubComposite").split("\\-");
        int subCompIndex = Integer.parseInt(subcomposite[0]) - 1;
        
        MessageCache cache = MessageCacheFactory.getInstance().
            getMessageCache(CACHE_TYPE);
        CacheableObject hl7MsgObj = cache.get(msgCntrlId);
        HL7ComplexDataHolder hl7MsgDH = 
            (HL7ComplexDataHolder) hl7MsgObj.getCachedObject();
        
        HL7ComplexDataHolder segDH = null;
        List aList = new ArrayList();
        
        for(int i=0; i<hl7MsgDH.getDataHolderCount(); i++) {
            segDH = (HL7ComplexDataHolder)hl7MsgDH.getDataHolder(i);
            if(segDH.getSchemaClass().getName().equals(segName)) {
                if (segSequence == -1 || 
                    segDH.getSchemaClass().getSequence() == segSequence) {
                        
                    for(int j=0; j<segDH.getDataHolderCount();j++) {
                        HL7ComplexDataHolder fldDH = 
                            (HL7ComplexDataHolder)segDH.getDataHolder(j);
                                                
                        if (fldDH.getSchemaClass().getName().equals(fldName)) {                            
                            // Read outside the try, so only the subcomponent index falls back to
                            // an empty string.
                            HL7ComplexDataHolder compDH = 
                                (HL7ComplexDataHolder) fldDH.getDataHolder(compIndex);
                        
                            try {
                                aList.add(compDH.getDataHolder(subCompIndex).getValue());
                            } catch (IndexOutOfBoundsException ie) {
                                aList.add("");
                            }
                            if (retType == RETURN_FIRST) {
                                iterator = aList.iterator();                               
                                return;
                            }
                        }
                    }                     
                }
            }
        }
        iterator = aList.iterator();
        return;
    }   

    /**
     * Writes at error level through the shared ComponentLogger, tagged with the given code.
     */
    private void logException(ErrorCode errCode, String message) {
        ComponentLogger.getInstance().writeToLog(env, 
            LogLevel.LT_ERROR, errCode, message);  
    }

    /**
     * Same as logException but at info level; note the reversed parameter order.
     */
    private void logInfo(String message, ErrorCode errCode) {
        ComponentLogger.getInstance().writeToLog(env, 
            LogLevel.LT_INFO, errCode, message);  
    }   
    
    /**
     * Rebuilds the option lists that depend on the changed option. The change is reported through
     * env.setError at info level with ERR_OK. Exceptions are logged and not rethrown, so a bad
     * choice leaves the earlier lists in place.
     */
    public void environmentChanged(EnvironmentChangeEvent event) {
        
        env.setError(LogLevel.LT_INFO, ErrorCode.ERR_OK, true,
            "Event:EnvironmentChange : Option Name :" + event.getOptionName());
       
        try {
            if (event.getOptionName().equals("Version") ) {            
                // A new Version reloads the segments and fields, and removes the SubComposite
                // options because they describe a data type from the old schema.
                loadSegments();
                createFields();
                clearSubComposite();
            } else if (event.getOptionName().equals("SchemaBasePath")) {
                // Reloading the segments keeps the Field list unchanged.
                loadSegments();
            } else if (event.getOptionName().equals("SegmentName")) {            
                createFields();
            } else if (event.getOptionName().equals("Field")) {
                createComposite();
            } else if (event.getOptionName().equals("Composite")) {
                createSubComposite();
            } 
        } catch(Exception ex) {            
           logException (ErrorCode.ERR_CREATERR, ex.toString());             
        }
    }
    
    /**
     * Fills the Field allowable values from the schema children of the selected segment, keyed by
     * name and shown by toString. With no segment selected the list is left untouched; with no
     * schema loaded it is cleared and left empty.
     */
    private void createFields() throws Exception {
        String segName = env.getOption("SegmentName");
        if(segName != null) {                
            OptionMetadata omd = 
                env.getOptionMetadata("Field", "GetMessage");
            omd.clearAllowableValues();        
            if(segmentMap != null) {
                HL7Segment segment = (HL7Segment)segmentMap.get(segName);        
                for(int i=0; i<segment.getChildCount(); i++) {
                    omd.addAllowableValue(segment.getChild(i).getName(), 
                        segment.getChild(i).toString());
                }
            }
        }
    }
    
    private String getFieldValue() {
        return env.getOption("Field");
    }
    
    /**
     * Finds the selected field in the selected segment, loads the data type map for the Version
     * and lists the components of the field's data type as "sequence-name" values. Labels use
     * toString when a description exists and the plain name otherwise.
     */
    private void createComposite() throws Exception {
        String segName = env.getOption("SegmentName");
        String fldName = getFieldValue();
        String version = env.getOption("Version");
        if(segmentMap != null) {
            HL7Segment segment = (HL7Segment) segmentMap.get(segName);                
            HL7Field field = (HL7Field) segment.findChild(fldName);                          

            // A field not defined in the segment is logged, and the Composite list keeps its
            // earlier values.
            if(field == null) {
                logException (ErrorCode.ERR_BADTYPE,
                    "Field '" + fldName + "' is not defined in Segment '" +
                    segName + "'");
                return;
            }

            String currDataType = field.getDatatypeID();
            Map mapDataTypes = 
                HL7FieldLoaderHandler.getInstance().loadSchema(version);   
            // Get the Composite meta data of the current selected field
            HL7Composite dtypes = (HL7Composite) mapDataTypes.get(currDataType);
            OptionMetadata omd = 
                env.getOptionMetadata("Composite", "GetMessage");
            omd.clearAllowableValues();
            
            // A data type without children is a single value, so it becomes the only Composite
            // entry, and the SubComposite options are removed.
            if (dtypes.getChildCount() > 0) {                   
                HL7Composite comp = null;
                for(int j=0; j<dtypes.getChildCount(); j++) {
                    comp = (HL7Composite) dtypes.getChild(j);
                    if (comp.getDescription() != null) {
                    omd.addAllowableValue(comp.getSequence() + "-" + comp.getName(), 
                        comp.getSequence() + "-" + comp.toString());
                    } else {
                        omd.addAllowableValue(comp.getSequence() + "-" + comp.getName(), 
                        comp.getSequence() + "-" + comp.getName());
                    }
                }                
            } else {
                if (dtypes.getDescription() != null) {
                omd.addAllowableValue (dtypes.getSequence() + "-" + dtypes.getName(), 
                    dtypes.getSequence() + "-" +dtypes.toString());
                } else {
                omd.addAllowableValue (dtypes.getSequence() + "-" + dtypes.getName(), 
                    dtypes.getSequence() + "-" + dtypes.getName());
                }
                //In case there is no composite available
                clearSubComposite();                
            }
        } 
    }
    
    /**
     * Uses the text after the first hyphen of the Composite value as the data type key; for
     * example "2-ABC" looks up "ABC". When that type has children, they become the SubComposite
     * values and the SubComposite Required option is offered.
     */
    private void createSubComposite() throws Exception {
        String version = env.getOption("Version");
        String[] composite = env.getOption("Composite").split("\\-");
        Map mapDataTypes = 
            HL7FieldLoaderHandler.getInstance().loadSchema(version);   
        // Get the Composite meta data of the current selected Composite
        HL7Composite comp = 
            (HL7Composite) mapDataTypes.get(composite[1]);
        if (comp.getChildCount() > 0) {
            OptionMetadata omdSubComp = 
                env.getOptionMetadata("SubComposite", "GetMessage");
            // Both options are defined on demand, because clearSubComposite removes them when no
            // subcomponents exist.
            if (omdSubComp == null) {
                omdSubComp = 
                    env.defineOptionMetadata("SubComposite", 1, "GetMessage");
            }
            omdSubComp.clearAllowableValues();
            for(int k=0; k<comp.getChildCount(); k++) {
                omdSubComp.addAllowableValue(comp.getChild(k).getSequence() + "-" +comp.getChild(k).getName(), 
                    comp.getChild(k).getSequence() + "-" +comp.getChild(k).getName());
            }
            OptionMetadata omdSubCompReqd = 
                env.getOptionMetadata("SubComposite Required", "GetMessage");
            if (omdSubCompReqd == null) {
                omdSubCompReqd = 
                    env.defineOptionMetadata("SubComposite Required", 1, "GetMessage");
            }
            omdSubCompReqd.setDescription("Get value for SubComposite or not");
            // The true/false values are added without clearing the list first.
            omdSubCompReqd.addAllowableValue("true", "TRUE");
            omdSubCompReqd.addAllowableValue("false", "FALSE");
        } else {
            // A component with no children has nothing below it, so both SubComposite options are
            // removed.
            clearSubComposite();
        }
    }
    
    /**
     * Removes both options only if they exist. Once SubComposite is gone, getMessage sees null
     * metadata and uses the component lookup instead.
     */
    private void clearSubComposite() {
        OptionMetadata omdSubCompReqd = 
            env.getOptionMetadata("SubComposite Required", "GetMessage");
        if (omdSubCompReqd != null) {
            env.removeOptionMetadata("SubComposite Required", "GetMessage");
        }
        OptionMetadata omdSubComp = 
            env.getOptionMetadata("SubComposite", "GetMessage");
        if (omdSubComp != null) {
            env.removeOptionMetadata("SubComposite", "GetMessage");
        }
    }
}
