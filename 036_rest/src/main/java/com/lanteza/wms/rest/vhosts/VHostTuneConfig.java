package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(value = JsonMethod.NONE)
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/tune", xmlFilename = "VHost.xml", restVerbs = "GET,PUT")
@XStreamAlias("ServerConfig")
public class VHostTuneConfig extends ConfigBase {
    @JsonProperty("name")
    @XStreamAlias("Name")
    protected String name;

    @JsonProperty("netConnectionsProcessorCount")
    @XStreamAlias("NetConnectionsProcessorCount")
    @WMSXMLVariable(xpath = "/Root/VHost/NetConnections/ProcessorCount/text()")
    protected String netConnectionsProcessorCount;

    @JsonProperty("netConnectionsProcessorCountAutoValue")
    @XStreamAlias("NetConnectionsProcessorCountAutoValue")
    protected String netConnectionsProcessorCountAutoValue;

    @JsonProperty("mediaCasterProcessorCount")
    @XStreamAlias("MediaCasterProcessorCount")
    @WMSXMLVariable(xpath = "/Root/VHost/MediaCasters/ProcessorCount/text()")
    protected String mediaCasterProcessorCount;

    @JsonProperty("mediaCasterProcessorCountAutoValue")
    @XStreamAlias("MediaCasterProcessorCountAutoValue")
    protected String mediaCasterProcessorCountAutoValue;

    @JsonProperty("idleWorkerCount")
    @XStreamAlias("IdleWorkerCount")
    @WMSXMLVariable(xpath = "/Root/VHost/IdleWorkers/WorkerCount/text()")
    protected String idleWorkerCount;

    @JsonProperty("idleWorkerCountAutoValue")
    @XStreamAlias("IdleWorkerCountAutoValue")
    protected String idleWorkerCountAutoValue;

    @JsonProperty("unicastIncomingProcessorCount")
    @XStreamAlias("UnicastIncomingProcessorCount")
    @WMSXMLVariable(xpath = "/Root/VHost/RTP/UnicastIncoming/ProcessorCount/text()")
    protected String unicastIncomingProcessorCount;

    @JsonProperty("unicastIncomingProcessorCountAutoValue")
    @XStreamAlias("UnicastIncomingProcessorCountAutoValue")
    protected String unicastIncomingProcessorCountAutoValue;

    @JsonProperty("unicastOutgoingProcessorCount")
    @XStreamAlias("UnicastOutgoingProcessorCount")
    @WMSXMLVariable(xpath = "/Root/VHost/RTP/UnicastOutgoing/ProcessorCount/text()")
    protected String unicastOutgoingProcessorCount;

    @JsonProperty("unicastOutgoingProcessorCountAutoValue")
    @XStreamAlias("UnicastOutgoingProcessorCountAutoValue")
    protected String unicastOutgoingProcessorCountAutoValue;

    @JsonProperty("multicastIncomingProcessorCount")
    @XStreamAlias("MulticastIncomingProcessorCount")
    @WMSXMLVariable(xpath = "/Root/VHost/RTP/MulticastIncoming/ProcessorCount/text()")
    protected String multicastIncomingProcessorCount;

    @JsonProperty("multicastIncomingProcessorCountAutoValue")
    @XStreamAlias("MulticastIncomingProcessorCountAutoValue")
    protected String multicastIncomingProcessorCountAutoValue;

    @JsonProperty("multicastOutgoingProcessorCount")
    @XStreamAlias("MulticastOutgoingProcessorCount")
    @WMSXMLVariable(xpath = "/Root/VHost/RTP/MulticastOutgoing/ProcessorCount/text()")
    protected String multicastOutgoingProcessorCount;

    @JsonProperty("multicastOutgoingProcessorCountAutoValue")
    @XStreamAlias("MulticastOutgoingProcessorCountAutoValue")
    protected String multicastOutgoingProcessorCountAutoValue;

    @JsonProperty("clientIdleFrequency")
    @XStreamAlias("ClientIdleFrequency")
    @WMSXMLVariable(xpath = "/Root/VHost/Client/IdleFrequency/text()")
    protected int clientIdleFrequency;

    @JsonProperty("rtpIdleFrequency")
    @XStreamAlias("RTPIdleFrequency")
    @WMSXMLVariable(xpath = "/Root/VHost/RTP/IdleFrequency/text()")
    protected int rtpIdleFrequency;

    @JsonProperty("handlerThreadPoolSize")
    @XStreamAlias("HandlerThreadPoolSize")
    @WMSXMLVariable(xpath = "/Root/VHost/HandlerThreadPool/PoolSize/text()")
    protected int handlerThreadPoolSize;

    @JsonProperty("transportThreadPoolSize")
    @XStreamAlias("TransportThreadPoolSize")
    @WMSXMLVariable(xpath = "/Root/VHost/TransportThreadPool/PoolSize/text()")
    protected int transportThreadPoolSize;

    public VHostTuneConfig() {
        super();
    }

    public VHostTuneConfig(String vhostName) {
        super();
        this.name = vhostName;
        this.addToStringKeyMap(Utils.insert("+60su", 11 * 23), vhostName);
        this.initUrl();
    }

    @Override
    protected void doInit() throws ResourceException {
        super.doInit();
        this.addToStringKeyMapFromRequest(Severity.lastIndexOf(184 / 48, "uljus"));
    }

    public String getNetConnectionsProcessorCount() {
        return netConnectionsProcessorCount;
    }

    public void setNetConnectionsProcessorCount(String netConnectionsProcessorCount) {
        this.netConnectionsProcessorCount = netConnectionsProcessorCount;
    }

    public String getNetConnectionsProcessorCountAutoValue() {
        return netConnectionsProcessorCountAutoValue;
    }

    public void setNetConnectionsProcessorCountAutoValue(String netConnectionsProcessorCountAutoValue) {
        this.netConnectionsProcessorCountAutoValue = netConnectionsProcessorCountAutoValue;
    }

    public String getMediaCasterProcessorCount() {
        return mediaCasterProcessorCount;
    }

    public void setMediaCasterProcessorCount(String mediaCasterProcessorCount) {
        this.mediaCasterProcessorCount = mediaCasterProcessorCount;
    }

    public String getMediaCasterProcessorCountAutoValue() {
        return mediaCasterProcessorCountAutoValue;
    }

    public void setMediaCasterProcessorCountAutoValue(String mediaCasterProcessorCountAutoValue) {
        this.mediaCasterProcessorCountAutoValue = mediaCasterProcessorCountAutoValue;
    }

    public String getIdleWorkerCount() {
        return idleWorkerCount;
    }

    public void setIdleWorkerCount(String idleWorkerCount) {
        this.idleWorkerCount = idleWorkerCount;
    }

    public String getIdleWorkerCountAutoValue() {
        return idleWorkerCountAutoValue;
    }

    public void setIdleWorkerCountAutoValue(String idleWorkerCountAutoValue) {
        this.idleWorkerCountAutoValue = idleWorkerCountAutoValue;
    }

    public String getUnicastIncomingProcessorCount() {
        return unicastIncomingProcessorCount;
    }

    public void setUnicastIncomingProcessorCount(String unicastIncomingProcessorCount) {
        this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
    }

    public String getUnicastIncomingProcessorCountAutoValue() {
        return unicastIncomingProcessorCountAutoValue;
    }

    public void setUnicastIncomingProcessorCountAutoValue(String unicastIncomingProcessorCountAutoValue) {
        this.unicastIncomingProcessorCountAutoValue = unicastIncomingProcessorCountAutoValue;
    }

    public String getUnicastOutgoingProcessorCount() {
        return unicastOutgoingProcessorCount;
    }

    public void setUnicastOutgoingProcessorCount(String unicastOutgoingProcessorCount) {
        this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
    }

    public String getUnicastOutgoingProcessorCountAutoValue() {
        return unicastOutgoingProcessorCountAutoValue;
    }

    public void setUnicastOutgoingProcessorCountAutoValue(String unicastOutgoingProcessorCountAutoValue) {
        this.unicastOutgoingProcessorCountAutoValue = unicastOutgoingProcessorCountAutoValue;
    }

    public String getMulticastIncomingProcessorCount() {
        return multicastIncomingProcessorCount;
    }

    public void setMulticastIncomingProcessorCount(String multicastIncomingProcessorCount) {
        this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
    }

    public String getMulticastIncomingProcessorCountAutoValue() {
        return multicastIncomingProcessorCountAutoValue;
    }

    public void setMulticastIncomingProcessorCountAutoValue(String multicastIncomingProcessorCountAutoValue) {
        this.multicastIncomingProcessorCountAutoValue = multicastIncomingProcessorCountAutoValue;
    }

    public String getMulticastOutgoingProcessorCount() {
        return multicastOutgoingProcessorCount;
    }

    public void setMulticastOutgoingProcessorCount(String multicastOutgoingProcessorCount) {
        this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
    }

    public String getMulticastOutgoingProcessorCountAutoValue() {
        return multicastOutgoingProcessorCountAutoValue;
    }

    public void setMulticastOutgoingProcessorCountAutoValue(String multicastOutgoingProcessorCountAutoValue) {
        this.multicastOutgoingProcessorCountAutoValue = multicastOutgoingProcessorCountAutoValue;
    }

    public int getClientIdleFrequency() {
        return clientIdleFrequency;
    }

    public void setClientIdleFrequency(int clientIdleFrequency) {
        this.clientIdleFrequency = clientIdleFrequency;
    }

    public int getRtpIdleFrequency() {
        return rtpIdleFrequency;
    }

    public void setRtpIdleFrequency(int rtpIdleFrequency) {
        this.rtpIdleFrequency = rtpIdleFrequency;
    }

    public int getHandlerThreadPoolSize() {
        return handlerThreadPoolSize;
    }

    public void setHandlerThreadPoolSize(int handlerThreadPoolSize) {
        this.handlerThreadPoolSize = handlerThreadPoolSize;
    }

    public int getTransportThreadPoolSize() {
        return transportThreadPoolSize;
    }

    public void setTransportThreadPoolSize(int transportThreadPoolSize) {
        this.transportThreadPoolSize = transportThreadPoolSize;
    }

    @Override
    public String getFilename() {
        String vhostName = this.getStringVariable(Severity.lastIndexOf(123 - 101, "`\u007fwjn"));
        String conf = VHostsConfig.getVHostDir(vhostName);
        return conf + Severity.lastIndexOf(23 - 20, ",gjha'") + this.getXMLFilename();
    }

    @Override
    public boolean isValid(ConstraintValidatorContext constraintValidatorContext) {
        boolean result = super.isValid(constraintValidatorContext);

        return result;
    }

    @Override
    public boolean hasWarnings() {
        return false;
    }

    @Override
    public boolean loadObject() {
        // the auto values are only filled in when this class can be loaded
        try {
            Class.forName(Severity.lastIndexOf(75 + 24, " +(h0'>0*b:#<~\"7!\"0$y\u000b<(-9/\n*nhldLdhcdlx"));
            ServerTuningHandler tuningHandler = Server.getInstance().getTuningHandler();

            netConnectionsProcessorCountAutoValue = tuningHandler.getSuggestedNetConnectionProcessorCount() + "";
            mediaCasterProcessorCountAutoValue = tuningHandler.getSuggestedMediaCasterProcessorCount() + "";
            idleWorkerCountAutoValue = tuningHandler.getSuggestedIdleWorkerCount() + "";
            unicastIncomingProcessorCountAutoValue = tuningHandler.getSuggestedRTPIncomingCount() + "";
            unicastOutgoingProcessorCountAutoValue = tuningHandler.getSuggestedRTPOutgoingCount() + "";
            multicastIncomingProcessorCountAutoValue = tuningHandler.getSuggestedRTPIncomingCount() + "";
            multicastOutgoingProcessorCountAutoValue = tuningHandler.getSuggestedRTPOutgoingCount() + "";

        } catch (ClassNotFoundException e) {
        }

        return super.loadObject();
    }

    public static VHostTuneConfig getObjectFromREST(String vhostName, WMSClientSecurity clientSecurity) {
        String url = getUrl(Severity.lastIndexOf(15 + 107, ",33.*"), vhostName, VHostTuneConfig.class);
        return (VHostTuneConfig) getObjectFromREST(url, VHostTuneConfig.class, clientSecurity);
    }

}
