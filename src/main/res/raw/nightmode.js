// Night mode: darkens the page with one style element (id mx_night_style), added once.
(function () {
    if (document.getElementById('mx_night_style')) {
        return;
    }
    var style = document.createElement('style');
    style.id = 'mx_night_style';
    style.type = 'text/css';
    style.appendChild(document.createTextNode(
        'html,body,div,section,article,header,footer,nav,aside,p,span,li,ul,ol,table,tr,td,th,form,' +
        'input,textarea,select,button,h1,h2,h3,h4,h5,h6{background-color:#1f2125 !important;' +
        'color:#8a8d93 !important;border-color:#33363b !important;}' +
        'a,a *{color:#4f7fb0 !important;}' +
        'img,video,canvas{opacity:0.7 !important;}'));
    (document.head || document.documentElement).appendChild(style);
})();
