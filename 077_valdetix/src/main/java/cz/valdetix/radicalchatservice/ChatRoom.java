/*
 * Holds one chat room's values as a mutable bean and describes them to Apache Axis, whose bean
 * serializer and deserializer use that description to turn the object into XML and back. The nine
 * properties are plain fields behind get/set pairs. Both equals and hashCode are built from all
 * nine, so rooms with matching values compare equal and hash alike. A static block fills one
 * shared type description when the class loads, and getSerializer and getDeserializer hand it to
 * every serializer they create, so each field name registered there must match the property name
 * of an accessor pair.
 */
package cz.valdetix.radicalchatservice;

/**
 * The chat service's ChatRoom type: a chat room: identity, name, number of users, whether it is closed, the text and commands the service hands back, and free variables.
 * A bean in the form an axis 1.4 JAX-RPC client uses: the type description below tells axis's
 * bean serializer and deserializer the XML name and type of each property.
 */
public class ChatRoom implements java.io.Serializable {
    /**
     * String properties start as null after the no-argument constructor and stay null until a
     * setter or the deserializer fills them; equals counts two nulls as a match and hashCode
     * leaves a null out of the sum.
     */
    private String UID;

    private String roomName;

    /**
     * The int and boolean properties start at 0 and false and, unlike the strings, always add a
     * term to hashCode.
     */
    private int usersCount;

    private boolean roomClosed;

    private int nextCheck;

    private String chatText;

    private String description;

    private String commands;

    private String additionalVariables;

    /**
     * The bean deserializer needs this public no-argument constructor: it creates an empty room
     * first and then sets each property it reads from the XML.
     */
    public ChatRoom() {
    }

    /**
     * Sets all nine properties in the order the type description registers their elements; nothing
     * is checked, so null strings are stored as given.
     */
    public ChatRoom(
           String UID,
           String roomName,
           int usersCount,
           boolean roomClosed,
           int nextCheck,
           String chatText,
           String description,
           String commands,
           String additionalVariables) {
           this.UID = UID;
           this.roomName = roomName;
           this.usersCount = usersCount;
           this.roomClosed = roomClosed;
           this.nextCheck = nextCheck;
           this.chatText = chatText;
           this.description = description;
           this.commands = commands;
           this.additionalVariables = additionalVariables;
    }

    public String getUID() {
        return UID;
    }

    public void setUID(String UID) {
        this.UID = UID;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public int getUsersCount() {
        return usersCount;
    }

    public void setUsersCount(int usersCount) {
        this.usersCount = usersCount;
    }

    public boolean isRoomClosed() {
        return roomClosed;
    }

    public void setRoomClosed(boolean roomClosed) {
        this.roomClosed = roomClosed;
    }

    public int getNextCheck() {
        return nextCheck;
    }

    public void setNextCheck(int nextCheck) {
        this.nextCheck = nextCheck;
    }

    public String getChatText() {
        return chatText;
    }

    public void setChatText(String chatText) {
        this.chatText = chatText;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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
        if (!(obj instanceof ChatRoom)) return false;
        ChatRoom other = (ChatRoom) obj;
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
        // == holds, and the chain of && stops at the first property that differs.
        _equals = true && 
            ((this.UID==null && other.getUID()==null) || 
             (this.UID!=null &&
              this.UID.equals(other.getUID()))) &&
            ((this.roomName==null && other.getRoomName()==null) || 
             (this.roomName!=null &&
              this.roomName.equals(other.getRoomName()))) &&
            this.usersCount == other.getUsersCount() &&
            this.roomClosed == other.isRoomClosed() &&
            this.nextCheck == other.getNextCheck() &&
            ((this.chatText==null && other.getChatText()==null) || 
             (this.chatText!=null &&
              this.chatText.equals(other.getChatText()))) &&
            ((this.description==null && other.getDescription()==null) || 
             (this.description!=null &&
              this.description.equals(other.getDescription()))) &&
            ((this.commands==null && other.getCommands()==null) || 
             (this.commands!=null &&
              this.commands.equals(other.getCommands()))) &&
            ((this.additionalVariables==null && other.getAdditionalVariables()==null) || 
             (this.additionalVariables!=null &&
              this.additionalVariables.equals(other.getAdditionalVariables())));
        // Cleared before returning so the next call starts a fresh comparison rather than taking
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
        // Example: all strings null, usersCount 3, roomClosed false and nextCheck 0 give 1 + 3 +
        // 1237 + 0 = 1241.
        int _hashCode = 1;
        if (getUID() != null) {
            _hashCode += getUID().hashCode();
        }
        if (getRoomName() != null) {
            _hashCode += getRoomName().hashCode();
        }
        _hashCode += getUsersCount();
        // Boxes the flag to use Boolean's fixed hashes, 1231 for true and 1237 for false, so
        // opening or closing a room moves the sum by six.
        _hashCode += (isRoomClosed() ? Boolean.TRUE : Boolean.FALSE).hashCode();
        _hashCode += getNextCheck();
        if (getChatText() != null) {
            _hashCode += getChatText().hashCode();
        }
        if (getDescription() != null) {
            _hashCode += getDescription().hashCode();
        }
        if (getCommands() != null) {
            _hashCode += getCommands().hashCode();
        }
        if (getAdditionalVariables() != null) {
            _hashCode += getAdditionalVariables().hashCode();
        }
        // Reset so later calls compute again from the current values; because the result follows
        // the properties, changing one while the room is a key in a hash-based set or map changes
        // its hash there.
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(ChatRoom.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://radicalchatservice.valdetix.cz/", "ChatRoom"));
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
        elemField.setFieldName("roomName");
        elemField.setXmlName(new javax.xml.namespace.QName("http://radicalchatservice.valdetix.cz/", "roomName"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        // The int and boolean elements leave minOccurs at its default, so unlike the strings they
        // are not marked optional.
        elemField.setFieldName("usersCount");
        elemField.setXmlName(new javax.xml.namespace.QName("http://radicalchatservice.valdetix.cz/", "usersCount"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "int"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("roomClosed");
        elemField.setXmlName(new javax.xml.namespace.QName("http://radicalchatservice.valdetix.cz/", "roomClosed"));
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
        elemField.setFieldName("chatText");
        elemField.setXmlName(new javax.xml.namespace.QName("http://radicalchatservice.valdetix.cz/", "chatText"));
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
