// Stand-in for the content server's web app: a small sample script.
document.getElementById("msg").textContent = "DGS sample loaded";
