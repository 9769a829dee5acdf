<#-- Stand-in page written for this build (the product's own page is not in the sources): shown by the web host (com.lanteza.wms.webapp.host.WebAppHost). -->
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Response</title></head>
<body>
<#if response??>
<p class="${response.success?then('success', 'error')}">${response.message!""}</p>
<#else>
<p class="error">No response from the server.</p>
</#if>
</body>
</html>
