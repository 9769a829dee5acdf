/*
 * Holds one chat user's values as a mutable bean and describes them to Apache Axis, whose bean
 * serializer and deserializer use that description to turn the object into XML and back. Its
 * sixteen properties (eleven strings, four booleans and one int) are plain fields behind get/set
 * pairs. Both equals and hashCode are built from all sixteen, so users with matching values
 * compare equal and hash alike. A static block fills one shared type description when the class
 * loads, and getSerializer and getDeserializer pass it to every serializer they create. Each field
 * name registered there must match the property name its accessors give, so renaming an accessor
 * means renaming its entry too.
 */
package cz.valdetix.radicalchatservice;

/**
 * The chat service's Client type: a user of the chat: identity, room, connection and streaming state, the text and commands the service hands back, and free variables.
 * A bean in the form an axis 1.4 JAX-RPC client uses: the type description below tells axis's
 * bean serializer and deserializer the XML name and type of each property.
 */
public class Client implements java.io.Serializable {
    /**
     * String properties start as null after the no-argument constructor and stay null until a
     * setter or the deserializer fills them; equals counts two nulls as a match and hashCode
     * leaves a null out of the sum.
     */
    private String UID;

    private String roomUID;

    private String nickname;

    /**
     * The boolean and int properties start at false and 0 and, unlike the strings, always add a
     * term to hashCode, even at their defaults.
     */
    private boolean connected;

    private int nextCheck;

    /**
     * Because the field itself is named isStreaming, its accessors are isIsStreaming and
     * setIsStreaming; bean introspection strips the is prefix back to the property name
     * isStreaming, which is the field name the type description registers.
     */
    private boolean isStreaming;

    private boolean streamAccepted;

    private String chatText;

    private String userFlag;

    private String description;

    private boolean dispatchEventIfClientSendChatMessage;

    /**
     * With two leading capitals, getIP and setIP keep the property name IP under the JavaBeans
     * naming rule, as getUID keeps UID; the type description registers both names in that exact
     * case.
     */
    private String IP;

    private String flashVersion;

    private String commands;

    private String additionalVariables;

    private String cookie;

    /**
     * The bean deserializer needs this public no-argument constructor: it creates an empty client
     * first and then sets each property it reads from the XML.
     */
    public Client() {
    }

    /**
     * Sets all sixteen properties in the order the type description registers their elements;
     * nothing is checked, so null strings are stored as given. Many neighbouring parameters share
     * a type, so a call with two strings or two booleans swapped still compiles and stores each
     * value under the other property.
     */
    public Client(
           String UID,
           String roomUID,
           String nickname,
           boolean connected,
           int nextCheck,
           boolean isStreaming,
           boolean streamAccepted,
           String chatText,
           String userFlag,
           String description,
           boolean dispatchEventIfClientSendChatMessage,
           String IP,
           String flashVersion,
           String commands,
           String additionalVariables,
           String cookie) {
           this.UID = UID;
           this.roomUID = roomUID;
           this.nickname = nickname;
           this.connected = connected;
           this.nextCheck = nextCheck;
           this.isStreaming = isStreaming;
           this.streamAccepted = streamAccepted;
           this.chatText = chatText;
           this.userFlag = userFlag;
           this.description = description;
           this.dispatchEventIfClientSendChatMessage = dispatchEventIfClientSendChatMessage;
           this.IP = IP;
           this.flashVersion = flashVersion;
           this.commands = commands;
           this.additionalVariables = additionalVariables;
           this.cookie = cookie;
    }

    public String getUID() {
        return UID;
    }

    public void setUID(String UID) {
        this.UID = UID;
    }

    public String getRoomUID() {
        return roomUID;
    }

    public void setRoomUID(String roomUID) {
        this.roomUID = roomUID;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public int getNextCheck() {
        return nextCheck;
    }

    public void setNextCheck(int nextCheck) {
        this.nextCheck = nextCheck;
    }

    /**
     * The doubled prefix comes from the field name; this reads the single isStreaming flag, the
     * same one equals and the type description use.
     */
    public boolean isIsStreaming() {
        return isStreaming;
    }

    public void setIsStreaming(boolean isStreaming) {
        this.isStreaming = isStreaming;
    }

    public boolean isStreamAccepted() {
        return streamAccepted;
    }

    public void setStreamAccepted(boolean streamAccepted) {
        this.streamAccepted = streamAccepted;
    }

    public String getChatText() {
        return chatText;
    }

    public void setChatText(String chatText) {
        this.chatText = chatText;
    }

    public String getUserFlag() {
        return userFlag;
    }

    public void setUserFlag(String userFlag) {
        this.userFlag = userFlag;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isDispatchEventIfClientSendChatMessage() {
        return dispatchEventIfClientSendChatMessage;
    }

    public void setDispatchEventIfClientSendChatMessage(boolean dispatchEventIfClientSendChatMessage) {
        this.dispatchEventIfClientSendChatMessage = dispatchEventIfClientSendChatMessage;
    }

    public String getIP() {
        return IP;
    }

    public void setIP(String IP) {
        this.IP = IP;
    }

    public String getFlashVersion() {
        return flashVersion;
    }

    public void setFlashVersion(String flashVersion) {
        this.flashVersion = flashVersion;
    }

    public String getCommands() {
        return commands;
    }

    public void setCommands(String commands) {
        this.commands = commands;
    }

    public String getAdditionalVariables() {
        return additionalVariables;
    }

    public void setAdditionalVariables(String additionalVariables) {
        this.additionalVariables = additionalVariables;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    /**
     * Holds the object being compared while equals runs and goes back to null when it ends; only
     * equals touches it, always under this object's lock.
     */
    private Object __equalsCalc = null;
    /**
     * Property-wise equality; a guard against cycles returns the pending answer.
     */
    public synchronized boolean equals(Object obj) {
        // The type test comes before the identity shortcut, so null and objects of other classes
        // give false at once; an instance of a subclass passes it.
        if (!(obj instanceof Client)) return false;
        Client other = (Client) obj;
        if (this == obj) return true;
        // Because the method is synchronized, a set value here means the same thread re-entered
        // equals during a comparison: the pending object counts as equal so the recursion ends,
        // and any other object counts as unequal.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Each string matches when both sides are null or String.equals holds, each primitive when
        // == holds; the && chain runs in field order and stops at the first property that differs,
        // so a mismatch in UID skips the other fifteen checks.
        _equals = true && 
            ((this.UID==null && other.getUID()==null) || 
             (this.UID!=null &&
              this.UID.equals(other.getUID()))) &&
            ((this.roomUID==null && other.getRoomUID()==null) || 
             (this.roomUID!=null &&
              this.roomUID.equals(other.getRoomUID()))) &&
            ((this.nickname==null && other.getNickname()==null) || 
             (this.nickname!=null &&
              this.nickname.equals(other.getNickname()))) &&
            this.connected == other.isConnected() &&
            this.nextCheck == other.getNextCheck() &&
            this.isStreaming == other.isIsStreaming() &&
            this.streamAccepted == other.isStreamAccepted() &&
            ((this.chatText==null && other.getChatText()==null) || 
             (this.chatText!=null &&
              this.chatText.equals(other.getChatText()))) &&
            ((this.userFlag==null && other.getUserFlag()==null) || 
             (this.userFlag!=null &&
              this.userFlag.equals(other.getUserFlag()))) &&
            ((this.description==null && other.getDescription()==null) || 
             (this.description!=null &&
              this.description.equals(other.getDescription()))) &&
            this.dispatchEventIfClientSendChatMessage == other.isDispatchEventIfClientSendChatMessage() &&
            ((this.IP==null && other.getIP()==null) || 
             (this.IP!=null &&
              this.IP.equals(other.getIP()))) &&
            ((this.flashVersion==null && other.getFlashVersion()==null) || 
             (this.flashVersion!=null &&
              this.flashVersion.equals(other.getFlashVersion()))) &&
            ((this.commands==null && other.getCommands()==null) || 
             (this.commands!=null &&
              this.commands.equals(other.getCommands()))) &&
            ((this.additionalVariables==null && other.getAdditionalVariables()==null) || 
             (this.additionalVariables!=null &&
              this.additionalVariables.equals(other.getAdditionalVariables()))) &&
            ((this.cookie==null && other.getCookie()==null) || 
             (this.cookie!=null &&
              this.cookie.equals(other.getCookie())));
        // Cleared before returning so the next call starts a fresh comparison instead of taking
        // the re-entry branch above.
        __equalsCalc = null;
        return _equals;
    }

    /**
     * Marks a hashCode call in progress; a re-entered call on the same thread returns 0 instead of
     * recursing.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // Starts the sum at 1 and adds one term per property; int addition wraps on overflow.
        // Example: all strings null, connected true, nextCheck 5 and the other three flags false
        // give 1 + 1231 + 5 + 1237 + 1237 + 1237 = 4948.
        int _hashCode = 1;
        if (getUID() != null) {
            _hashCode += getUID().hashCode();
        }
        if (getRoomUID() != null) {
            _hashCode += getRoomUID().hashCode();
        }
        if (getNickname() != null) {
            _hashCode += getNickname().hashCode();
        }
        // Each flag is boxed to use Boolean's fixed hashes, 1231 for true and 1237 for false, so
        // flipping one flag moves the sum by six.
        _hashCode += (isConnected() ? Boolean.TRUE : Boolean.FALSE).hashCode();
        _hashCode += getNextCheck();
        _hashCode += (isIsStreaming() ? Boolean.TRUE : Boolean.FALSE).hashCode();
        _hashCode += (isStreamAccepted() ? Boolean.TRUE : Boolean.FALSE).hashCode();
        if (getChatText() != null) {
            _hashCode += getChatText().hashCode();
        }
        if (getUserFlag() != null) {
            _hashCode += getUserFlag().hashCode();
        }
        if (getDescription() != null) {
            _hashCode += getDescription().hashCode();
        }
        _hashCode += (isDispatchEventIfClientSendChatMessage() ? Boolean.TRUE : Boolean.FALSE).hashCode();
        if (getIP() != null) {
            _hashCode += getIP().hashCode();
        }
        if (getFlashVersion() != null) {
            _hashCode += getFlashVersion().hashCode();
        }
        if (getCommands() != null) {
            _hashCode += getCommands().hashCode();
        }
        if (getAdditionalVariables() != null) {
            _hashCode += getAdditionalVariables().hashCode();
        }
        if (getCookie() != null) {
            _hashCode += getCookie().hashCode();
        }
        // Reset so later calls compute again from the current values; because the result follows
        // the properties, changing one while the client is a key in a hash-based set or map
        // changes its hash there.
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(Client.class, true);

    static {
        // Names the XML type the whole bean maps to, in the same namespace that each element below
        // uses.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://radicalchatservice.valdetix.cz/", "Client"));
        org.apache.axis.description.ElementDesc elemField = null;
        elemField = new org.apache.axis.description.ElementDesc();
        // Each block ties one Java property, by the name its accessors give it, to an XML element
        // and its schema type; the strings get minOccurs 0 so their element may be left out, and
        // none is nillable.
        elemField.setFieldName("UID");
        elemField.setXmlName(new javax.xml.namespace.QName("http://radicalchatservice.valdetix.cz/", "UID"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("roomUID");
        elemField.setXmlName(new javax.xml.namespace.QName("http://radicalchatservice.valdetix.cz/", "roomUID"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("nickname");
        elemField.setXmlName(new javax.xml.namespace.QName("http://radicalchatservice.valdetix.cz/", "nickname"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        // The boolean and int elements leave minOccurs at its default, so unlike the strings they
        // are not marked optional.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("connected");
        elemField.setXmlName(new javax.xml.namespace.QName("http://radicalchatservice.valdetix.cz/", "connected"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "boolean"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("nextCheck");
        elemField.setXmlName(new javax.xml.namespace.QName("http://radicalchatservice.valdetix.cz/", "nextCheck"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "int"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        // Registered as isStreaming, the property name derived from isIsStreaming and
        // setIsStreaming; the XML element carries the same name.
        elemField.setFieldName("isStreaming");
        elemField.setXmlName(new javax.xml.namespace.QName("http://radicalchatservice.valdetix.cz/", "isStreaming"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "boolean"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("streamAccepted");
        elemField.setXmlName(new javax.xml.namespace.QName("http://radicalchatservice.valdetix.cz/", "streamAccepted"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "boolean"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("chatText");
        elemField.setXmlName(new javax.xml.namespace.QName("http://radicalchatservice.valdetix.cz/", "chatText"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("userFlag");
        elemField.setXmlName(new javax.xml.namespace.QName("http://radicalchatservice.valdetix.cz/", "userFlag"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("description");
        elemField.setXmlName(new javax.xml.namespace.QName("http://radicalchatservice.valdetix.cz/", "description"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        // The longest name is used unchanged for both field and element, so the accessors and the
        // incoming XML must spell it exactly this way.
        elemField.setFieldName("dispatchEventIfClientSendChatMessage");
        elemField.setXmlName(new javax.xml.namespace.QName("http://radicalchatservice.valdetix.cz/", "dispatchEventIfClientSendChatMessage"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "boolean"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("IP");
        elemField.setXmlName(new javax.xml.namespace.QName("http://radicalchatservice.valdetix.cz/", "IP"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("flashVersion");
        elemField.setXmlName(new javax.xml.namespace.QName("http://radicalchatservice.valdetix.cz/", "flashVersion"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("commands");
        elemField.setXmlName(new javax.xml.namespace.QName("http://radicalchatservice.valdetix.cz/", "commands"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("additionalVariables");
        elemField.setXmlName(new javax.xml.namespace.QName("http://radicalchatservice.valdetix.cz/", "additionalVariables"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("cookie");
        elemField.setXmlName(new javax.xml.namespace.QName("http://radicalchatservice.valdetix.cz/", "cookie"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        // Returns the single shared description the static block filled; that block has run before
        // this can be called, so every registered element is present.
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           String mechType, 
           Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // Builds a new serializer on each call from the given Java and XML types and the shared
        // description; mechType is not used.
        return 
          new  org.apache.axis.encoding.ser.BeanSerializer(
            _javaType, _xmlType, typeDesc);
    }

    /**
     * Get Custom Deserializer
     */
    public static org.apache.axis.encoding.Deserializer getDeserializer(
           String mechType, 
           Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // Builds a new deserializer the same way; it uses the description to match each incoming
        // element to the setter of its registered field.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
