// Example script of the component: shows the greeting.
function helloGreeting(name) {
	return "Hello, " + name + "!";
}
