// Sample game library: a tiny event hub.
var app = window.app || (window.app = {});
app.manager = {
    handlers: {},
    on: function (name, fn) { (this.handlers[name] = this.handlers[name] || []).push(fn); },
    event: function (name, args) { (this.handlers[name] || []).forEach(function (fn) { fn.apply(null, args); }); }
};
