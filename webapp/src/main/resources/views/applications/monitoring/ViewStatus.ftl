<#-- Stand-in page written for this build (the product's own page is not in the sources): shown by the web host (com.lanteza.wms.webapp.host.WebAppHost). -->
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>${appName!""} - monitoring</title></head>
<body>
<h1>Application ${appName!""} (${appType!""}) on virtual host ${vhost!""}</h1>
<#if !(statsEnabled!false)>
<p>Statistics are not enabled on this server.</p>
<#elseif error??>
<p class="error">${error}</p>
<#else>
<#if formData??>
<#list formData.genericMessages as message><p class="notice">${message}</p></#list>
<table>
<tr><th>Uptime (s)</th><td>${(formData.uptime?c)!""}</td></tr>
<tr><th>Bytes in</th><td>${(formData.bytesIn?c)!""}</td></tr>
<tr><th>Bytes out</th><td>${(formData.bytesOut?c)!""}</td></tr>
<tr><th>Bytes in per second</th><td>${(formData.bytesInRate?c)!""}</td></tr>
<tr><th>Bytes out per second</th><td>${(formData.bytesOutRate?c)!""}</td></tr>
<tr><th>Connections</th><td>${(formData.totalConnections?c)!""}</td></tr>
<#if formData.connectionCount??>
<#list formData.connectionCount as protocol, count><tr><th>${protocol}</th><td>${count?c}</td></tr></#list>
</#if>
</table>
</#if>
<form method="post" action="restart.htm">
<input type="hidden" name="vhostName" value="${vhost!""}">
<input type="hidden" name="appName" value="${appName!""}">
<button type="submit">Restart</button>
</form>
<script type="application/json" id="series">${series!"null"}</script>
</#if>
</body>
</html>
