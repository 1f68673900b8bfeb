// Loaded by the page itself (no loader attribute): not in the app's script list.
console.log("debug helpers");
