// Sample game entry: loads its settings, then tells the app it is ready and asks for a login.
fetch("res/settings.json").then(function (r) { return r.json(); }).then(function (s) {
    document.title = s.name;
    app.manager.on("onSoftKeyboard", function (show, height) { console.log("keyboard " + show + " " + height); });
    window.javaBriage.call("game.JSBridge", "hideSplash", "[]");
    window.javaBriage.call("eldetia.game.Market.Market", "LP_Login", JSON.stringify([JSON.stringify({auto: 1})]));
});
