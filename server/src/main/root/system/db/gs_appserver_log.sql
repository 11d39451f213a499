-- The table that FileLogger writes each log line to when LOG_TO_DB=ON.
create table gs_appserver_log (
  type       varchar(20),
  module     varchar(50),
  event_time varchar(30),
  message    varchar(4000)
);
