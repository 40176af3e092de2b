// Stand-in server script (the host program is not rebuilt here): the first part of javascript/combined.js.
var Server = Server || {};
