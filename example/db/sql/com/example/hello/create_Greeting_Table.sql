-- Generated table of the modeled class com.example.hello.Greeting.
create table Greeting (
	ida2a2 number(19) primary key,
	name varchar2(200),
	PTC_STR1TYPEINFOGREETING varchar2(4000)
)
/
