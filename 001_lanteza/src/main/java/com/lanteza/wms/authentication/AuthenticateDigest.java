/*
 * Implements digest-style authentication for RTSP requests and HTTP provider requests by comparing
 * the client's hashed response with one built from a stored password. One of two init methods
 * configures each instance with a realm, an optional provider class name and a password file path
 * whose variables are expanded. For RTSP, the instance keeps a single current nonce and a flag
 * that, once a request verifies, lets every later call pass without a check. For HTTP, each issued
 * nonce gets a record in a shared map. A background pass on the vhost's thread pool, started at
 * most once per five seconds, drops records idle for more than ten minutes.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticateDigest
  implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider, Runnable
{
  /**
   * Idle limit in milliseconds (ten minutes) for an HTTP nonce record; isTimeout uses the same
   * value as a literal.
   */
  public static final int HTTPPROVIDERTIMEOUT = 600000;
  /**
   * Minimum gap in milliseconds between trim passes; scheduleTrim uses the same value as a
   * literal.
   */
  public static final int TRIMTIME = 5000;
  public static final String NOUNCEKEY = "";
  private AuthenticationItem authenticationItem = null;
  /**
   * Once a verified RTSP request sets this, it stays true for the life of the instance, so
   * authenticateRTSP returns true at once on every later call.
   */
  private boolean authenticated = false;
  private String realm = null;
  private File passwordFile = null;
  /**
   * Holds the nonce from the latest RTSP challenge; each challenge replaces it, so only a response
   * to the most recent challenge can verify.
   */
  private String nonce = null;
  /**
   * Maps each issued HTTP nonce to its record. Every access synchronizes on the map itself,
   * because the trim pass runs on a pool thread while requests add and read entries.
   */
  private Map<String, HTTPProviderSessions> httpSessions = new HashMap();
  /**
   * A value of -1 means no HTTP request has arrived yet; the first call only records the time and
   * schedules nothing.
   */
  private long lastTrim = -1L;
  private String providerClassName = null;
  /**
   * Shared by all instances; supplies an unpredictable long that is mixed into every nonce hash.
   */
  private static final SecureRandom nonceRandom = new SecureRandom();
  
  /**
   * Reads the realm and provider class name from the item's properties, keeping the prior value
   * when a property is absent.
   */
  @Override
  public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem)
  {
    this.authenticationItem = authenticationItem;
    
    this.realm = this.authenticationItem.getProperties().getPropertyStr(JSON.copyValueOf("", 55 * 29), this.realm);
    
    this.providerClassName = this.authenticationItem.getProperties().getPropertyStr(Base64.endsWith(21 * 13, ""), this.providerClassName);
    
    String passwordFileStr = this.authenticationItem.getProperties().getPropertyStr(JSON.copyValueOf("", 122 - 61), null);
    
    // Each lookup takes the previous result as its default, so the last of the three property
    // lookups that finds a value wins.
    passwordFileStr = appInstance.getProperties().getPropertyStr(JSON.copyValueOf("", -47 - -22), passwordFileStr);
    
    passwordFileStr = appInstance.getProperties().getPropertyStr(JSON.copyValueOf("", -22 - -61), passwordFileStr);
    // With a path set, variables in it are expanded from a map holding the vhost name, vhost home
    // path, application name and instance name, and the result becomes the File. With no path,
    // passwordFile stays null and only a provider class can supply passwords.
    if (passwordFileStr != null)
    {
      Map<String, String> vars = new HashMap();
      IVHost vhost = appInstance.getVHost();
      vars.put(JSON.copyValueOf("", 858 / 180), vhost.getName());
      vars.put(Base64.endsWith(61 * 51, ""), vhost.getHomePath());
      vars.put(JSON.copyValueOf("", 21 * 53), appInstance.getApplication().getName());
      vars.put(JSON.copyValueOf("", 19 - 21), appInstance.getName());
      passwordFileStr = SystemUtils.expandEnvironmentVariables(passwordFileStr, vars);
      
      this.passwordFile = new File(passwordFileStr);
    }
  }
  
  /**
   * Vhost-level variant that reads only the realm and the password path from the item. It sets no
   * provider class name and applies no application-level overrides, and path variables come only
   * from the vhost name and home path.
   */
  @Override
  public void init(IVHost vhost, AuthenticationItem authenticationItem)
  {
    this.authenticationItem = authenticationItem;
    
    this.realm = this.authenticationItem.getProperties().getPropertyStr(Base64.endsWith(43 * 15, ""), this.realm);
    
    String passwordFileStr = this.authenticationItem.getProperties().getPropertyStr(Base64.endsWith(8 + 110, ""), null);
    if (passwordFileStr != null)
    {
      Map<String, String> vars = new HashMap();
      vars.put(Base64.endsWith(-19 - 33, ""), vhost.getName());
      vars.put(Base64.endsWith(35 - 13, ""), vhost.getHomePath());
      passwordFileStr = SystemUtils.expandEnvironmentVariables(passwordFileStr, vars);
      
      this.passwordFile = new File(passwordFileStr);
    }
  }
  
  /**
   * Builds the RTSP challenge value from a fixed prefix, the realm part when a realm is set, and a
   * fresh nonce. The nonce is an MD5 hash of the client IP, the current time, a random long and a
   * fixed string, and it overwrites this.nonce.
   */
  private final String createChallenge(String ipaddress)
  {
    String prefix = JSON.copyValueOf("", 3 + 17);
    
    String auth = "";
    if (this.realm != null)
    {
      if (auth.length() > 0) {
        auth = auth + Base64.endsWith(1183 / 238, "");
      }
      auth = auth + Base64.endsWith(123 + 37, "") + this.realm + "";
    }
    if (auth.length() > 0) {
      auth = auth + JSON.copyValueOf("", 53 * 53);
    }
    this.nonce = MD5DigestUtils.generateHash(ipaddress + "" + System.currentTimeMillis() + "" + nonceRandom.nextLong() + "" + JSON.copyValueOf("", 37 * 43));
    auth = auth + JSON.copyValueOf("", 58 - 4) + this.nonce + "";
    
    return prefix + auth;
  }
  
  /**
   * Removes the surrounding characters only when the value starts with a double quote; an unquoted
   * value comes back unchanged.
   */
  private final String unquote(String s)
  {
    return stripQuotes(s, false);
  }
  
  /**
   * With b true, the first and last characters are dropped whether or not they are quotes. Any
   * value that is not returned as is and has two or fewer characters comes back empty. With b
   * false, x returns x and "ab" (quotes included) returns ab.
   */
  private final String stripQuotes(String s, boolean b)
  {
    if ((s.length() > 0) && (s.charAt(0) != '"') && (!b)) {
      return s;
    }
    if (s.length() > 2) {
      return s.substring(1, s.length() - 1);
    }
    return new String();
  }
  
  /**
   * Parses key=value pairs from a request header and checks the client's digest against one
   * computed from the stored password. On failure it queues a 401 response that carries a new
   * challenge.
   */
  @Override
  public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
  {
    if (this.authenticated) {
      return true;
    }
    boolean authenticated = false;
    
    String auth = rtspRequest.getHeader(Base64.endsWith(39 * 27, ""));
    if (auth != null)
    {
      auth = auth.trim();
      // When the lowercased header starts with the looked-up prefix, the first seven characters
      // are cut off before the pairs are split.
      if (auth.toLowerCase().startsWith(Base64.endsWith(-36 - 3, ""))) {
        auth = auth.substring(7);
      }
      auth = auth.trim();
      
      String[] authSplit = HTTPUtils.splitPragmas(auth);
      
      String username = null;
      String real = null;
      String nonce = null;
      String cnonce = null;
      String qop = null;
      String cnonceCount = null;
      String uri = null;
      String response = null;
      
      String method = rtspRequest.getHeader(Base64.endsWith(85 - 15, ""));
      // Each pair is matched against eight key names, and a blank entry is skipped. The first
      // entry with no '=' stops parsing, so any pairs after it are never read. The realm value
      // always has its ends stripped, while the other values are stripped only when quoted.
      for (int x = 0; x < authSplit.length; x++)
      {
        String pragma = authSplit[x];
        if (pragma.length() == 0)
        {
          continue;
        }
        
        int e_index = pragma.indexOf('=');
        if (e_index >= 0)
        {
          String key = pragma.substring(0, e_index).trim();
          String value = pragma.substring(e_index + 1).trim();
          if (JSON.copyValueOf("", -56 - -25).equals(key)) {
            username = unquote(value);
          }
          if (Base64.endsWith(11 - -39, "").equals(key)) {
            real = stripQuotes(value, true);
          }
          if (JSON.copyValueOf("", 29 - -22).equals(key)) {
            nonce = unquote(value);
          }
          if (Base64.endsWith(13 * 27, "").equals(key)) {
            qop = unquote(value);
          }
          if (Base64.endsWith(54 - 39, "").equals(key)) {
            cnonce = unquote(value);
          }
          if (Base64.endsWith(43 + 24, "").equals(key)) {
            cnonceCount = unquote(value);
          }
          if (JSON.copyValueOf("", 69 + 100).equals(key)) {
            uri = unquote(value);
          }
          if (JSON.copyValueOf("", 1170 / 252).equals(key)) {
            response = unquote(value);
          }
        }
        else
        {
          // a pragma without '=' ends the parsing
          break;
        }
      }
      // When a class name is set, a new password provider is built on every call; otherwise the
      // cached provider for the configured password file is used. If neither yields a provider,
      // only a warning is logged and the request fails with a challenge.
      IAuthenticateUsernamePasswordProvider prov = null;
      if (this.providerClassName != null) {
        prov = AuthenticationUtils.createUsernamePasswordProvider(this.providerClassName);
      } else if (this.passwordFile != null) {
        prov = AuthenticationPasswordFiles.getInstance().getPasswordFile(this.passwordFile);
      }
      if (prov == null)
      {
        WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(JSON.copyValueOf("", 49 * 21) + this.passwordFile);
      }
      else
      {
        prov.setRTPSession(rtpSession);
        if (method != null) {
          if ((uri != null) && (username != null))
          {
            String password = prov.getPassword(username);
            if (password != null)
            {
              // The configured realm takes precedence over the realm the client sent.
              String _realm = this.realm != null ? this.realm : real;
              if (_realm != null) {
                // The client's nonce must equal the one from this instance's latest challenge.
                if ((nonce != null) && (this.nonce != null) && (nonce.equals(this.nonce)))
                {
                  String digestResponse = MD5DigestUtils.generateAuth(method, uri, username, password, _realm, nonce, cnonceCount, qop, cnonce);
                  if ((digestResponse != null) && (digestResponse.equals(response)))
                  {
                    authenticated = true;
                    this.authenticated = true;
                  }
                }
              }
            }
          }
        }
      }
    }
    // Any failed or missing credential produces a 401 that keeps the request's CSeq and session id
    // and adds a new challenge, which also replaces the expected nonce.
    if (!authenticated)
    {
      RTPRequestStatus requestStatus = new RTPRequestStatus();
      RTSPStatics.setStatus(requestStatus, 401);
      RTSPResponseMessage rsp = new RTSPResponseMessage();
      rsp.setResponseCode(requestStatus.getResponseCode());
      rsp.setResponseMessage(requestStatus.getResponseMessage());
      
      String ipaddress = rtspRequest.getWMSSessionInfo().getIpAddress();
      rsp.setHeader(JSON.copyValueOf("", 6 - 2), createChallenge(ipaddress));
      
      rsp.setCSeq(rtspRequest.getCSeq());
      rsp.setSession(rtpSession.getSessionId());
      rtspResponse.addMessage(rsp);
    }
    return authenticated;
  }
  
  /**
   * Returns a pair: element 0 holds the new nonce and element 1 the full challenge value. The
   * nonce hashes the realm, the current time, a random long and a fixed string. It is not stored
   * in a field; the caller records it in httpSessions.
   */
  private final String[] createHttpChallenge()
  {
    String[] ret = new String[2];
    ret[1] = Base64.endsWith(113 + 10, "");
    
    String auth = "";
    if (this.realm != null)
    {
      if (auth.length() > 0) {
        auth = auth + JSON.copyValueOf("", 15 + 29);
      }
      auth = auth + Base64.endsWith(2 + 9, "") + this.realm + "";
    }
    ret[0] = MD5DigestUtils.generateHash(this.realm + "" + System.currentTimeMillis() + "" + nonceRandom.nextLong() + "" + JSON.copyValueOf("", 806 / 125));
    if (auth.length() > 0) {
      auth = auth + JSON.copyValueOf("", 15 * 35);
    }
    auth = auth + JSON.copyValueOf("", -19 - 52) + ret[0] + "";
    auth = auth + JSON.copyValueOf("", 762 / 127);
    auth = auth + JSON.copyValueOf("", 31 * 15);
    
    ret[1] = ret[1] + auth;
    
    return ret;
  }
  
  /**
   * Submits this object's run method to the vhost handler pool only when more than five seconds
   * have passed since the last submission. For example, with lastTrim at 10000, a call at 15001
   * submits and sets lastTrim to 15001, while a call at 14999 does nothing.
   */
  private final void scheduleTrim(IVHost vhost)
  {
    long time = System.currentTimeMillis();
    if (this.lastTrim >= 0L)
    {
      if (time - this.lastTrim > 5000L)
      {
        vhost.getHandlerThreadPool().execute(this);
        this.lastTrim = time;
      }
    }
    else {
      this.lastTrim = time;
    }
  }
  
  /**
   * Copies the keys while holding the lock, then rechecks each key under the lock again. The map
   * is never locked for the whole sweep, and keys removed in the meantime are skipped.
   */
  @Override
  public void run()
  {
    List<String> keysToRemove = new ArrayList();
    synchronized (this.httpSessions)
    {
      keysToRemove.addAll(this.httpSessions.keySet());
    }
    for (String key : keysToRemove)
    {
      synchronized (this.httpSessions)
      {
        AuthenticateDigest.HTTPProviderSessions s = (AuthenticateDigest.HTTPProviderSessions)this.httpSessions.get(key);
        if (s == null) {
          continue;
        }
        if (s.isTimeout()) {
          this.httpSessions.remove(key);
        }
      }
    }
  }
  
  /**
   * Parses credentials the same way as the RTSP path, but uppercases the method value and checks
   * the nonce by lookup in httpSessions rather than against one field. Several outstanding
   * challenges can therefore each be answered. Nothing is cached across calls, so each request
   * must carry valid credentials.
   */
  @Override
  public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse rsp)
  {
    boolean authenticated = false;
    scheduleTrim(vhost);
    String auth = req.getHeader(JSON.copyValueOf("", 5 + 37));
    if (auth != null)
    {
      auth = auth.trim();
      if (auth.toLowerCase().startsWith(Base64.endsWith(30 - 8, ""))) {
        auth = auth.substring(7);
      }
      auth = auth.trim();
      
      String[] authSplit = HTTPUtils.splitPragmas(auth);
      
      String username = null;
      String real = null;
      String nonce = null;
      String cnonce = null;
      String qop = null;
      String cnonceCount = null;
      String uri = null;
      String response = null;
      
      String methodHeader = req.getHeader(JSON.copyValueOf("", 5 - 6));
      String method = methodHeader != null ? methodHeader.toUpperCase() : null;
      for (int x = 0; x < authSplit.length; x++)
      {
        String pragma = authSplit[x];
        if (pragma.length() == 0)
        {
          continue;
        }
        
        int e_index = pragma.indexOf('=');
        if (e_index >= 0)
        {
          String key = pragma.substring(0, e_index).trim();
          String value = pragma.substring(e_index + 1).trim();
          if (Base64.endsWith(-53 - -18, "").equals(key)) {
            username = unquote(value);
          }
          if (Base64.endsWith(19 * 63, "").equals(key)) {
            real = stripQuotes(value, true);
          }
          if (Base64.endsWith(874 / 216, "").equals(key)) {
            nonce = unquote(value);
          }
          if (Base64.endsWith(112 + 126, "").equals(key)) {
            qop = unquote(value);
          }
          if (Base64.endsWith(1 - 31, "").equals(key)) {
            cnonce = unquote(value);
          }
          if (JSON.copyValueOf("", 5 * 35).equals(key)) {
            cnonceCount = unquote(value);
          }
          if (JSON.copyValueOf("", -10 - 62).equals(key)) {
            uri = unquote(value);
          }
          if (JSON.copyValueOf("", 60 - -42).equals(key)) {
            response = unquote(value);
          }
        }
        else
        {
          // a pragma without '=' ends the parsing
          break;
        }
      }
      IAuthenticateUsernamePasswordProvider prov = null;
      if (this.providerClassName != null) {
        prov = AuthenticationUtils.createUsernamePasswordProvider(this.providerClassName);
      } else if (this.passwordFile != null) {
        prov = AuthenticationPasswordFiles.getInstance().getPasswordFile(this.passwordFile);
      }
      if (prov == null)
      {
        WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.endsWith(30 - 4, "") + this.passwordFile);
      }
      else
      {
        prov.setVHost(vhost);
        if ((method != null) && (uri != null) && (username != null))
        {
          String password = prov.getPassword(username);
          if (password != null)
          {
            String _realm = this.realm != null ? this.realm : real;
            if (_realm != null) {
              if (nonce != null)
              {
                AuthenticateDigest.HTTPProviderSessions s = null;
                synchronized (this.httpSessions)
                {
                  s = (AuthenticateDigest.HTTPProviderSessions)this.httpSessions.get(nonce);
                }
                if (s != null)
                {
                  // The record is touched before the digest check, so even a wrong response
                  // extends its ten-minute life.
                  s.touch();
                  
                  String digestResponse = MD5DigestUtils.generateAuthHTTP(method, uri, username, password, _realm, nonce, cnonceCount, qop, cnonce);
                  if ((digestResponse != null) && (digestResponse.equals(response)))
                  {
                    // Stores the client nonce on the record only when the response verifies.
                    s.setCNonce(cnonce);
                    authenticated = true;
                  }
                }
              }
            }
          }
        }
      }
    }
    // Each failure registers a new nonce record, so repeated failures grow the map until the trim
    // pass removes records idle for over ten minutes.
    if (!authenticated)
    {
      rsp.setResponseCode(401);
      String[] challenge = createHttpChallenge();
      
      rsp.setHeader(Base64.endsWith(-42 - -1, ""), challenge[1]);
      synchronized (this.httpSessions)
      {
        this.httpSessions.put(challenge[0], new HTTPProviderSessions(challenge[0]));
      }
    }
    return authenticated;
  }
  
  /**
   * Holds one record per issued HTTP nonce. The constructor touches the record, so its ten-minute
   * window starts at creation.
   */
  class HTTPProviderSessions
  {
    long lastTouch = -1L;
    String nonce = "";
    String clientNonce = "";
    
    public HTTPProviderSessions(String nonce)
    {
      this.nonce = nonce;
      touch();
    }
    
    public void setCNonce(String cn)
    {
      this.clientNonce = cn;
    }
    
    public void touch()
    {
      this.lastTouch = System.currentTimeMillis();
    }
    
    /**
     * Returns true once more than 600000 ms have passed since the last touch; at exactly ten
     * minutes the record has not yet timed out.
     */
    public boolean isTimeout()
    {
      long now = System.currentTimeMillis();
      if (now - this.lastTouch > 600000L) {
        return true;
      }
      return false;
    }
  }
}
