// Dashboard scripts delivered by the server's hybrid zip.
var CORE_VERSION = '7.4.3';
