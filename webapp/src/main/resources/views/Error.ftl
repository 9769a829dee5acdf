<#-- Stand-in page written for this build (the product's own page is not in the sources): shown by the web host (com.lanteza.wms.webapp.host.WebAppHost). -->
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Error</title></head>
<body>
<h1>Error</h1>
<p class="error">${error!""}</p>
</body>
</html>
