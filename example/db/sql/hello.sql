-- The component's own SQL (sqlload in component.xml): a table of messages and its rows.
create table HelloMessage (id number(10) primary key, text varchar2(200))
/
insert into HelloMessage values (1, 'Hello')
/
insert into HelloMessage values (2, 'World')
/
