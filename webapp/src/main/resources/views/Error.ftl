<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Error</title></head>
<body>
<h1>Error</h1>
<p class="error">${error!""}</p>
</body>
</html>
