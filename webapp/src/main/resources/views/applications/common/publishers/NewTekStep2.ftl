<#-- Stand-in page written for this build (the product's own page is not in the sources): shown by the web host (com.lanteza.wms.webapp.host.WebAppHost). -->
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Encoder settings</title></head>
<body>
<h1>Encoder settings</h1>
<p>Download the settings file and import it into the encoder:</p>
<p><a href="${location!""}">Tricaster.xml</a></p>
</body>
</html>
